package game;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
  * Main game screen - Canvas
  * 
  */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
  public static int[] crcTable;
  public static int bufferIndex;
  public static final byte[] trnsChunk = "tRNS".getBytes();
  public static final byte[] iendChunk = "IEND".getBytes();
  public static byte[] readBuffer = new byte[4096];
  public static int dataLen;
  public static byte[] dataBuffer = new byte[32183];
  public static Image[] icons = new Image[49];
  public static int tileOffset;
  public static boolean[] optionFlags;
  public static int frameCounter;
  public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static int shadowColor;
  public static Graphics bufferGraphics = null;
  public static int clipX;
  public static int clipY;
  public static int blockSize;
  public static int blockWidth;
  public static int elapsed;
  public static int frameTime;
  public static int frameDelta;
  public static boolean dataValidated;
  public static byte[] settings;
  public static short[] indexTable;
  public static int[] labelY;
  public static boolean animLoaded;
  public static boolean loaded;
  public static byte savedVolume;
  public static int pointerX;
  public static int pointerY;
  public static int pressX;
  public static int pressY;
  public static boolean hasAchievement;
  public static DataInputStream resourceStream;
  public static String[] labels = new String[71];
  public static int[] keyQueue = new int[20];
  public static Graphics graphics;
  public static DataInputStream dataStream;
  public static boolean needsRedraw;
  public static GameScreen instance;
  public static boolean menuIdle;
  public static boolean menuDone;
  public static boolean dialogOpen;
  public static int[] menuStack = new int[5];
  public static int stackPointer;
  public static int cameraX;
  public static int cameraY;
  public static int cameraW;
  public static int cameraH;
  public static int tileSize;
  public static int scale;
  public static int startX;
  public static int startY;
  public static int gravity;
  public static int[] scoreValues;
  public static String[] scoreLabels;
  public static int regenCounter;
  public static int regenBudget;
  public static String[] helpTexts = new String[140];
  public static String[] hintTexts = new String[140];
  public static int[] board;
  public static Actor[] actors;
  public static boolean[] cellMarks;
  public static int cellCount;
  public static int[] excludedTypes;
  public static int minType;
  public static int maxType;
  public static int scoreSlot;
  public static int loadStart;
  public static int lastLoadTick;
  public static int loadBar;
  public static boolean forceRepaint;
  public static boolean drawingLoading;
  public static Bubble[] bubbles;
  public static int bubbleHead;
  public static int bubbleCount;
  public static boolean bubblesFrozen;
  public static int buttonSize;
  public static int bonusTimer;
  public static int buttonY;
  public static int pickerWidth;
  public static int pickerLeft;
  public static int pickerRight;
  public static int introStart;
  public static boolean introDone;
  public static boolean introActive;
  public static boolean scoresFromGame;
  public static boolean drawingPrompt;
  public static byte currentLevel;
  public static byte cursorColumn;
  public static short gemsLeft;
  public static boolean resumed;
  public static boolean loadingGame;
  public static int popupInterval;

  /**
   * drawText
   * 
   * Draws a string of digits and dots using the digit sprites.
   * 
   * @param text
   * @param x
   * @param y
   * @param alignment
   */
  private static void drawText(String text, int x, int y, int alignment)
  {
    // Sprites are drawn with anchor 36 (BOTTOM | LEFT). y is moved to the bottom edge: by 22 for a
    // top anchor, 11 for VCENTER and 0 for BOTTOM.
    y = y + 22;
    int imgW = measureText(text);
    if((alignment & Graphics.RIGHT) != 0)
    {
      x -= imgW;
    }
    else if((alignment & Graphics.HCENTER) != 0)
    {
      x -= imgW >> 1;
    }
    if((alignment & Graphics.BOTTOM) != 0)
    {
      y -= 22;
    }
    else if((alignment & Graphics.VCENTER) != 0)
    {
      y -= 11;
    }
    for(int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      int imgId = -1;
      if((ch >= '0') && (ch <= '9'))
      {
        imgId = 36 + ch - '0';
        imgW = imageWidth(imgId);
      }
      else if(ch == ' ')
      {
        // A space advances nothing. Characters other than digits, dots and spaces are skipped
        // without moving x.
        x += 0;
      }
      else if(ch == '.')
      {
        imgId = 35;
        imgW = 8;
      }
      if(imgId != -1)
      {
        drawImage(imgId, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        x += imgW;
      }
    }
  }

  /**
   * formatNumber
   * 
   * Formats a number with a dot between every group of three digits.
   * 
   * @param p_x
   * @return the formatted number
   */
  private static String formatNumber(int p_x)
  {
    // Example: 1234567 gives "1.234.567". A dot goes before every third digit counted from the
    // right, except at the front.
    String s = new StringBuffer().append(p_x).toString();
    String r = "";
    int l = s.length();
    for(int i = 0; i < l; i++)
    {
      r = new StringBuffer().append(s.charAt(l - i - 1)).append(r).toString();
      if(i % 3 == 2 && i < l - 1)
      {
        r = new StringBuffer(".").append(r).toString();
      }
    }
    return r;
  }
  
  /**
   * randomInRange
   * 
   * Returns a random number between from and to, or 0 if the range is empty.
   * 
   * @param from
   * @param to
   * @return that number
   */
  private static int randomInRange(int from, int to)
  {
    // An empty range gives 0, which may lie outside from..to.
    if (from > to) return 0;
    return from + nextRandomPositive() % (to - from + 1);
  }
  
  /**
   * power
   * 
   * @param base
   * @param exp
   * @return base raised to exp
   */
  private static long power(int base, int exp)
  {
    if (exp == 0) return 1L;
    if (exp == 1) return base;
    if (base == 0) return 0L;
    long result = 1L;
    // A negative exp runs no loop and returns 1. Results past the long range wrap without notice.
    for (int i = 0; i < exp; i++) result *= base;
    return result;
  }

  /**
   * max
   * 
   * @param a
   * @param b
   * @return the greater of the two numbers
   */
  private static int max(int a, int b)
  {
    if(a > b)
    {
      return a;
    }
    return b;
  }
  
  /**
   * min
   * 
   * @param a
   * @param b
   * @return the smaller of the two numbers
   */
  private static int min(int a, int b) { if(a < b) return a; return b; }

  private static int[] newIntArray(int len, int fill)
  {
    int[] a = new int[len];
    for(int i = 0; i < len; i++) { a[i] = fill; }
    return a;
  }
  
  private static int fillGaps(int from, int to, int newId)
  {
    int count = 0;
    for(int y = 0; y < 11; y++) for(int x = 0; x < 6; x++)
    {
      // The board is 6 columns by 11 rows, stored row by row at y * 6 + x. Both bounds are
      // inclusive.
      if(board[y * 6 + x] < from || board[y * 6 + x] > to) continue;
      board[y * 6 + x] = newId;
      count++;
    }
    return count;
  }
  
  /**
   * containsCellInRange
   * 
   * @param from
   * @param to
   * @return <code>true</code> if any board cell holds a value between from and to
   */
  private static boolean containsCellInRange(int from, int to)
  {
    for(int y = 0; y < 11; y++) { for(int x = 0; x < 6; x++)
    {
      if(from <= board[y * 6 + x] && board[y * 6 + x] <= to) return true;
    }}
    return false;
  }
  
  /**
   * clearFillStack
   * 
   * Resets all nodes used by the last flood fill.
   */
  private static void clearFillStack()
  {
    // Inclusive bound, because cellCount is the top index, not a count.
    for(int i = 0; i <= cellCount; i++)
    {
      Actor n = actors[i];
      n.gem = 0;
      n.col = -1;
      n.row = -1;
    }
    cellCount = -1;
  }
  
  /**
   * countFloodCells
   * 
   * Does a flood fill, but returns the count of cells affected.
   * 
   * @param startX first x
   * @param startY first y
   * @return number of cells affected
   */
  private static int countFloodCells(int startX, int startY)
  {
    // Leaves the visited nodes on the stack, so applyFill can use them afterwards. The caller must
    // clear them with clearFillStack.
    return floodFill(startX, startY, 0, false);
  }
  
  /**
   * hasFillNode
   * 
   * Returns <code>true</code> if a fill node is already on the passed location
   * 
   * @param x
   * @param y
   */
  private static boolean hasFillNode(int x, int y)
  {
    for(int i = 0; i <= cellCount; i++)
    {
      if(actors[i].col == x && actors[i].row == y) return true;
    }
    return false;
  }
  
  /**
   * floodFill
   * 
   * Collects the connected cells holding the same gem as the start cell.
   * 
   * @param x
   * @param y
   * @param count cells counted so far
   * @param mark whether to flag the visited cells as active
   * @return number of cells counted
   */
  private static int floodFill(int x, int y, int count, boolean mark)
  {
    // Nodes already on the stack serve as the visited set. clearFillStack must run between fills,
    // or cells from an earlier fill are skipped and not counted.
    if(hasFillNode(x, y)) return count;
    int value = board[y * 6 + x];
    // A start cell that is 0, outside minType..maxType, or listed in excludedTypes adds nothing and
    // returns count unchanged.
    if(!isFillable(value)) return count;
    count++;
    // Each counted cell takes the next actors slot, so actors needs one slot per cell, up to 66
    // for a full 6 x 11 board. cellCount is the index of the top node, -1 when empty.
    cellCount++;
    Actor top = actors[cellCount];
    top.gem = value;
    top.col = x;
    top.row = y;
    if(mark) cellMarks[y * 6 + x] = true;
    // Only the four direct neighbours with the same value are followed. Recursion depth can reach
    // the number of connected cells.
    if(y > 0 && board[(y - 1) * 6 + x] == value)
    {
      count = floodFill(x, y - 1, count, mark);
    }
    if(y < 10 && board[(y + 1) * 6 + x] == value)
    {
      count = floodFill(x, y + 1, count, mark);
    }
    if(x < 5 && board[y * 6 + x + 1] == value)
    {
      count = floodFill(x + 1, y, count, mark);
    }
    if(x > 0 && board[y * 6 + x - 1] == value)
    {
      count = floodFill(x - 1, y, count, mark);
    }
    return count;
  }
  
  /**
   * applyFill
   * 
   * Applies the results of doing a flood fill to the board.
   * 
   * @param newId value to use
   */
  private static void applyFill(int newId)
  {
    // Needs the stack from the last floodFill still in place, so call this before clearFillStack.
    for(int i = 0; i <= cellCount; i++)
    {
      board[actors[i].row * 6 + actors[i].col] = newId;
    }
  }
  
  /**
   * isFillable
   * 
   * Returns <code>true</code> if a gem can be used in a flood fill.
   * 
   * @param value
   * 
   * @return <code>true</code> if the gem is in range and not excluded
   */
  private static boolean isFillable(int value)
  {
    if(value == 0) return false;
    if(value < minType || value > maxType) 
    {
      return false;
    }
    for(int i = 0; i < excludedTypes.length; i++)
    {
      if(excludedTypes[i] == value) 
      {
        return false;
      }
    }
    return true;
  }

  /** Always 0. */
  private static int defaultIndex()
  {
    return 0;
  }

  /** Always 0. */
  private static int defaultOffset()
  {
    return 0;
  }

  private static String getDefaultLabel()
  {
    return labels[25];
  }

  private static int renderText(String text, int x, int y)
  {
    return insertScore(scoreSlot, text, x, y, 0, "");
  }
  
  /**
   * buildScoreText
   * 
   * Builds a single string containing the current score list.
   * 
   * @return multi-line string
   */
  private static String buildScoreText()
  {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < 10; i++)
    {
      // scoreValues holds three blocks of 10: points at 0..9 and the other two fields at 10..19
      // and 20..29. It needs at least 30 entries, and scoreLabels at least 10.
      String c = new StringBuffer().append(scoreValues[i + 10]).toString();
      int points = scoreValues[i];
      String playerName = scoreLabels[i];
      String d = new StringBuffer().append(scoreValues[i + 20]).toString();
      String[] fields = new String[]{c, playerName, formatNumber(points), d};
      String line = formatMessage(labels[24], fields);
      buffer.append(line);
    }
    return buffer.toString();
  }
  
  /**
   * updateTimer
   * 
   * Refreshes the screen when needed, at least every 100 ms.
   */
  private static void updateTimer()
  {
    // A clock that has gone backwards resets the last refresh time to 100 ms ago, so the next
    // check refreshes at once.
    if(lastLoadTick > elapsed)
    {
      lastLoadTick = elapsed - 100;
    }
    // A gap of 500 ms or more sets the full redraw flag, which drawLoading consumes.
    if(elapsed - lastLoadTick >= 500)
    {
      forceRepaint = true;
    }
    if((forceRepaint) || (needsRedraw) || (elapsed - lastLoadTick >= 100))
    {
      refreshScreen();
      lastLoadTick = elapsed;
    }
  }
  
  /**
   * drawLoading
   * 
   * Draws the loading screen with its progress bar.
   */
  private static void drawLoading()
  {
    if(loaded && (elapsed >= 1000))
    {
      if((forceRepaint) || (loadingGame))
      {
        loadingGame = false;
        loadStart = elapsed;
        // drawingLoading is held true only during render, so drawBoard skips the frame and the top
        // popup.
        drawingLoading = true;
        render();
        drawingLoading = false;
        forceRepaint = false;
      }
    }
    else
    {
      graphics.setColor(0x770000);
      graphics.fillRect(0, 0, 800, 480);
    }
    // The bar grows 400 px over 3000 ms. Example: 1500 ms after loadStart it is 400 * 1500 / 3000 =
    // 200 px wide.
    loadBar = ((630 - 230) * (elapsed - loadStart) / 3000);
    int barLength = min(8, 60);
    // A full bar starts again from empty and restarts the timing.
    if (loadBar >= 630 - 230)
    {
      loadBar = 0;
      loadStart = elapsed;
      if((loaded) && (elapsed >= 1000))
      {
        drawingLoading = true;
        render();
        drawingLoading = false;
      }
    }
    if(loaded)
    {
      graphics.setColor(0xffee22);
      shadowColor = 0;
      drawText(512, labels[19], 400, 240, Graphics.BOTTOM | Graphics.HCENTER);
    }
    graphics.setColor(0x000000);
    // Black shadow drawn one pixel left and down, then the bar on top. Height is 8 - 2 = 6 px.
    graphics.fillRect(199, 243, loadBar, barLength - 2);
    graphics.setColor(0xffee22);
    graphics.fillRect(200, 242, loadBar, barLength - 2);
  }
  
  /**
   * updateBubble
   * 
   * Moves a bubble up, or removes it once it has been shown for two seconds.
   * 
   * @param slot
   */
  private static void updateBubble(int slot)
  {
    if (frameTime > bubbles[slot].startTime + 2000)
    {
      bubbleHead = (++bubbleHead % 10);
      bubbleCount--;
      // Expiry always drops the head slot, whatever slot was passed. This matches only while
      // bubbles expire in the order they were added, which holds because every bubble lives the
      // same 2000 ms.
      if (bubblesFrozen)
      {
        needsRedraw = true;
      }
    }
    else
    {
      if (!bubblesFrozen)
      {
        // Rises speed pixels per second. With the default 33, after 600 ms it has risen 33 * 600 /
        // 1000 = 19 px.
        bubbles[slot].y = bubbles[slot].startY - ((frameTime - bubbles[slot].startTime) * bubbles[slot].speed) / 1000;
      }
    }
  }
  
  /**
   * drawBubbles
   * 
   * Draws all the bubbles
   * 
   */
  private static void drawBubbles()
  {
    if(bubbleCount == 0)
    {
      return;
    }
    setClipRect(254, 99, 144, 264);
    int from1 = 0;
    int to1 = 0;
    int from2 = 0;
    int to2 = 0;
    // The bubbles are a ring of 10 slots from bubbleHead. A wrapped run splits in two, e.g. head 8
    // and count 4 draws 8..9, then 0..1.
    if(bubbleHead + bubbleCount < 10)
    {
      from1 = bubbleHead;
      to1 = bubbleHead + bubbleCount - 1;
      from2 = -1;
      to2 = -1;
    }
    else
    {
      from1 = bubbleHead;
      to1 = 10 - 1;
      from2 = 0;
      // When head + count is exactly 10, this is -1, so the second loop draws nothing.
      to2 = bubbleHead + bubbleCount - 1 - 10;
    }
    int k = 0;
    if(from1 >= 0)
    {
      k = from1;
    }
    for(int i = k; i <= to1; i++)
    {
      drawBubble(i);
    }
    if(from2 != -1)
    {
      k = 0;
      if(from2 >= 0)
      {
        k = from2;
      }
      for(int i = k; i <= to2; i++)
      {
        drawBubble(i);
      }
    }
    setClipRect(0, 0, 800, 480);
  }
  
  /**
   * drawBubble
   * 
   * Draws a bubble
   * 
   * @param slot
   */
  private static void drawBubble(int slot)
  {
    if ((bubbles[slot].isImage))
    {
      drawText(bubbles[slot].text, bubbles[slot].x, bubbles[slot].y, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else
    {
      graphics.setColor(bubbles[slot].colour);
      // A zero flashPeriod turns flashing off and avoids dividing by zero. Otherwise the flash
      // colour alternates every flashPeriod ms.
      if((bubbles[slot].flashPeriod != 0) && ((frameTime - bubbles[slot].startTime) / bubbles[slot].flashPeriod) % 2 != 0)
      {
        shadowColor = 0;
      }
      else
      {
        shadowColor = bubbles[slot].flashColour;
      }
      drawText(1024, bubbles[slot].text, bubbles[slot].x, bubbles[slot].y, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  /**
   * addBubble
   * 
   * Adds a bubble drawn with the digit sprites.
   * 
   * @param text
   * @param x
   * @param y
   * @param absolute
   * @param speed rising speed, -1 for the default
   */
  private static void addBubble(String text, int x, int y, boolean absolute, int speed)
  {
    // In frozen mode only one bubble is kept: any existing ones are dropped before adding.
    if((bubblesFrozen) && (bubbleCount != 0))
    {
      bubbleCount = (bubbleHead = 0);
      needsRedraw = true;
    }
    int w2 = measureText(text) >> 1;
    // Keeps the whole text inside the bubble area 254..398 by half its width. Example: width 40 at
    // x 260 is moved to 254 + 20 + 1 = 275.
    if(x - w2 <= 254)
    {
      x = 254 + w2 + 1;
    }
    else {
        if(x + w2 >= 398)
    {
      x = 398 - w2 - 1;
    }
    }
    if (!bubblesFrozen)
    {
      if (!absolute)
      {
        y = adjustBubbleY(y, 26);
      }
      // 363 is the bottom of the clip area, 99 + 264. Bubbles placed at or below it are not added.
      if (y >= 363)
      {
        return;
      }
    }
    bubbleCount++;
    int pos = (bubbleHead + bubbleCount - 1) % 10;
    bubbles[pos].text = text;
    bubbles[pos].isImage = true;
    bubbles[pos].colour = 0;
    bubbles[pos].y = y;
    bubbles[pos].x = x;
    bubbles[pos].startTime = frameTime;
    bubbles[pos].startY = y;
    if(speed == -1)
    {
      bubbles[pos].speed = 33;
    }
    else
    {
      bubbles[pos].speed = speed;
    }
    bubbles[pos].flashPeriod = 0;
    bubbles[pos].flashColour = 0;
  }

  /**
   * addMessage
   * 
   * Alias for <code>addMessageLines</code>
   * 
   * @param text
   * @param colour
   * @param x
   * @param y
   * @param flashPeriod
   * @param flashColour
   * @param absolute
   */
  private static void addMessage(String text, int colour, int x, int y, int flashPeriod,
      int flashColour, boolean absolute)
  {
    addMessageLines(text, colour, x, y, flashPeriod, flashColour, absolute, false);
  }
  
  /**
   * addMessageLines
   * 
   * Adds a text bubble, one per line of the text.
   * 
   * @param text
   * @param colour
   * @param x
   * @param y
   * @param flashPeriod
   * @param flashColour
   * @param absolute
   * @param continued <code>true</code> when adding a further line of one message
   */
  private static void addMessageLines(String text, int colour, int x, int y, int flashPeriod,
      int flashColour, boolean absolute, boolean continued)
  {
    // A new message replaces all shown bubbles; only further lines of the same message keep them.
    if((!continued) && (bubbleCount != 0))
    {
      bubbleCount = (bubbleHead = 0);
      needsRedraw = true;
    }
    if(text.indexOf('\n') != -1)
    {    
      StringBuffer buffer = new StringBuffer();
      int len = text.length();
      int lineNo = 0;
      for(int i = 0; i < len; i++)
      {
        char ch = text.charAt(i);
        if(ch != '\n')
        {
          buffer.append(ch);
        }
        if((ch == '\n') || (i == len - 1))
        {
          lineNo++;
          // Each line starts one font height below the previous one. adjustBubbleY may still push
          // it lower.
          addMessageLines(buffer.toString(), colour, x, y + 
            fontHeight(1024) * (lineNo - 1), flashPeriod, flashColour, absolute, true);
          if(i < len - 1)
          {
            buffer = new StringBuffer();
          }
          else
          {
            // A trailing newline adds no empty line. Two newlines in a row add an empty one.
            return;
          }
        }
      }
    }
    if((bubblesFrozen) && (bubbleCount != 0))
    {
      bubbleCount = (bubbleHead = 0);
      needsRedraw = true;
    }
    int w2 = textWidth(1024, text) >> 1;
    if(x - w2 <= 254)
    {
      x = 254 + w2 + 1;
    }
    else if(x + w2 >= 398)
    {
      x = 398 - w2 - 1;
    }
    if (!bubblesFrozen) {
      if (!absolute)
      {
        y = adjustBubbleY(y, fontHeight(1024) + 4);
      }
      if (y >= 363) {
        return;
      }
    }
    bubbleCount++;
    int pos = (bubbleHead + bubbleCount - 1) % 10;
    bubbles[pos].text = text;
    bubbles[pos].isImage = false;
    bubbles[pos].colour = colour;
    bubbles[pos].y = y;
    bubbles[pos].x = x;
    bubbles[pos].startTime = frameTime;
    bubbles[pos].startY = y;
    bubbles[pos].speed = 33;
    bubbles[pos].flashPeriod = flashPeriod;
    bubbles[pos].flashColour = flashColour;
  }

  /**
   * adjustBubbleY
   * 
   * Moves a new bubble below the lowest bubble shown.
   *  
   * @param p_y
   *          wanted y position
   * @param spacing
   *          gap below the lowest bubble
   *          
   * @return updated position
   */
  private static int adjustBubbleY(int p_y, int spacing)
  {
    if(bubbleCount == 0)
    {
      return p_y;
    }
    int from1 = 0;
    int to1 = 0;
    int from2 = 0;
    int to2 = 0;
    if(bubbleHead + bubbleCount < 10)
    {
      from1 = bubbleHead;
      to1 = bubbleHead + bubbleCount - 1;
      from2 = -1;
      to2 = -1;
    }
    else
    {
      from1 = bubbleHead;
      to1 = 10 - 1;
      from2 = 0;
      to2 = bubbleHead + bubbleCount - 1 - 10;
    }
    // Starting at 99, the top of the bubble area, puts a new bubble no higher than 99 + spacing.
    // Example: lowest bubble at 150 with spacing 26 moves a wanted y of 120 down to 176.
    int k = 99;
    int m = 0;
    if(from1 >= 0)
    {
      m = from1;
    }
    for(int i = m; i <= to1; i++) { if(bubbles[i].y > k)
    {
      k = bubbles[i].y;
    }}
    if(from2 != -1)
    {
      m = 0;
      if(from2 >= 0)
      {
        m = from2;
      }
      for(int i = m; i <= to2; i++) { if(bubbles[i].y > k)
      {
        k = bubbles[i].y;
      }}
    }
    if((k += spacing) > p_y)
    {
      p_y = k;
    }
    return p_y;
  }

  /**
   * handleInput2
   * 
   * Handles input while the map selection screen is being shown.
   * 
   * @param keys
   *          key flags
   */
  private static void handleInput2(int keys)
  {
    // With more than one level, currentLevel cycles through 1..settings[3] and wraps at both
    // ends.
    if (settings[3] > 1)
    {
      if (isKeyDown(262152))
      {
        if(currentLevel > 1)
        {
          --currentLevel;
        }
        else
        {
          currentLevel = settings[3];
        }
      }
      else if(isKeyDown(262156))
      {
        if(currentLevel < settings[3])
        {
          ++currentLevel;
        }
        else
        {
          currentLevel = 1;
        }
      }
    }
    if (containsKey(keys, 262168))
    {
      menuDone = true;
      return;
    }
    if (containsKey(keys, 131100))
    {
      activateItem(12, 1);
      return;
    }
    int px = pressX;
    int py = pressY;
    // -1 in either coordinate means no pointer press to handle.
    if((px != -1) && (py != -1))
    {
      // Strict comparisons, so a press exactly on a button edge does not count.
      if((pickerLeft < px) && (px < pickerLeft + bonusTimer) && (buttonY < py) && (py < buttonY + buttonSize))
      {
        if(currentLevel > 1)
        {
          --currentLevel;
        }
        else
        {
          currentLevel = settings[3];
        }
        resetInput();
        return;
      }
      if((pickerRight - bonusTimer < px) && (px < pickerRight) && (buttonY < py) && (py < buttonY + buttonSize))
      {
        if(currentLevel < settings[3])
        {
          ++currentLevel;
        }
        else
        {
          currentLevel = 1;
        }
        resetInput();
        return;
      }
    }
  }
  
  /**
   * drawMenuButtons
   * 
   * Draws the map selection screen with its two arrow buttons.
   */
  private static void drawMenuButtons()
  {
    render();
    int w = textWidth(513, labels[46]);
    graphics.setColor(0xffee22);
    shadowColor = 0;
    drawText(513, labels[46], 400 - (w >> 1), 30, Graphics.TOP | Graphics.LEFT);
    int id = (currentLevel < 1 ? 1 : currentLevel);
    boolean leftEnabled = false;
    if(settings[3] > 1)
    {
      leftEnabled = true;
    }
    boolean rightEnabled = false;
    if(settings[3] > 1)
    {
      rightEnabled = true;
    }
    
    // An even size makes the half exact. Example: buttonSize 25 gives size 24 and a half of 12.
    int size = buttonSize - buttonSize % 2;
    int px = pickerLeft;
    int py = buttonY + (size >> 1);
    int x = pickerLeft + (size >> 1);
    int y = buttonY;
    int x3 = pickerLeft + (size >> 1);
    int y3 = buttonY + size;
    graphics.setColor(0x000000);
    // fillTriangle takes ARGB, so the alpha is forced to 0xff. The black shadow is drawn first,
    // one pixel left and down.
    DirectUtils.getDirectGraphics(graphics).fillTriangle(px - 1, py + 1, 
        x - 1, y + 1, x3 - 1, y3 + 1, 0xff000000 | graphics.getColor() & 0xffffff);
    if(!leftEnabled)
    {
      graphics.setColor(0x555555);
    }
    else if(((pointerX < px) || (pointerX > x)) || ((pointerY < y) || (pointerY > y3)))
    {
      graphics.setColor(0xffee22);
    }
    else
    {
      graphics.setColor(0xffffff);
    }
    DirectUtils.getDirectGraphics(graphics).fillTriangle(px, py, x, y, x3, y3, 0xff000000 | graphics.getColor() & 0xffffff);
    String value = new StringBuffer().append(id).toString();
    graphics.setColor(0xffee22);
    shadowColor = 0;
    drawText(512, value, pickerLeft + (pickerWidth >> 1), buttonY + (buttonSize >> 3), Graphics.TOP | Graphics.HCENTER);
    // The right button mirrors the left one: its tip is at pickerRight and its base lies size / 2 to the
    // left.
    px = pickerRight;
    py = buttonY + (size >> 1);
    x = pickerRight - (size >> 1);
    y = buttonY;
    x3 = pickerRight - (size >> 1);
    y3 = buttonY + size;
    graphics.setColor(0x000000);
    DirectUtils.getDirectGraphics(graphics).fillTriangle(px - 1, py + 1, x - 1, y + 1, x3 - 1, y3 + 1, 0xff000000 | graphics.getColor() & 0xffffff);
    if(!rightEnabled)
    {
      graphics.setColor(0x555555);
    }
    else if(((pointerX < x) || (pointerX > px)) || ((pointerY < y) || (pointerY > y3)))
    {
      graphics.setColor(0xffee22);
    }
    else
    {
      graphics.setColor(0xffffff);
    }
    DirectUtils.getDirectGraphics(graphics).fillTriangle(px, py, x, y, x3, y3, 0xff000000 | graphics.getColor() & 0xffffff);
    drawSoftKeys(40, 6);
  }
  
  /**
   * startIntro
   * 
   * Starts the logo intro.
   */
  private static void startIntro()
  {
    // introStart keeps the intro start time, which drawIntro measures from.
    introStart = elapsed;
    introDone = false;
    introActive = true;
    clearPendingActions();
    playSound(4, 0);
  }
  
  /**
   * isIntroOver
   * 
   * Marks the intro as finished.
   * 
   * @return <code>true</code> if less than 3332 ms have elapsed since the intro started
   */
  private static boolean isIntroOver()
  {
    introDone = true;
    introActive = false;
    boolean early = false;
    // 3332 ms is two intro frames of 1666 ms.
    if(elapsed - introStart < 3332)
    {
      early = true;
    }
    return early;
  }
  
  /**
   * drawIntro
   * 
   * Draws the intro screen animation.
   */
  private static void drawIntro()
  {
    int num;
    // Three frames of 1666 ms each, using sprites 8, 9 and 10. From 4998 ms on, num reaches 3 and
    // the intro ends. A clock behind introStart ends it too.
    num = (elapsed - introStart) / 1666;
    if ((num < 0) || (num > 2))
    {
      introDone = true;
    }
    if ((introDone) || (elapsed >= introStart + 5000))
    {
      introActive = false;
      // The intro is left by passing a key code to keyPressed, as if a key were pressed.
      instance.keyPressed(indexTable[24] - 50);
    }
    else
    {
      graphics.setColor(0x770000);
      graphics.fillRect(0, 0, 800, 480);
      drawImage(8 + num, 400, 240, Graphics.HCENTER | Graphics.VCENTER, 0);
    }
  }

  private static void checkResume()
  {
    if(hasSavedGame())
    {
      // Entry 174 is cleared before a saved game is started.
      indexTable[174] = 0;
      startGame(true);
    }
    popupInterval = 2000;
    scoresFromGame = false;
  }
  
  /**
   * handleCommand
   * 
   * Handles a menu command.
   * 
   * @param cmd
   *          command identifier
   */
  private static void handleCommand(int cmd)
  {
    switch(cmd)
    {
      case 1:
        resumed = false;
        openScreen(10);
        break;
      case 16:
        openScreen(7);
        break;
      case 11:
        stopGame();
        saveGame();
        menuDone = true;
        cascadeMoves();
        clearPendingActions();
        playSound(4, 0);
        popupInterval = 2000;
        break;
      case 0:
        loadGame();
        menuDone = true;
        break;
    }
  }
  
  /**
   * render
   * 
   * Renders the game board background.
   */
  private static void render()
  {
    drawBoard();
  }

  private static String getScoreText()
  {
    // Only a flash count of exactly 5 gives a score list; any other count gives an empty string.
    if(menuStack[stackPointer] == 5)
    {
      // The table is loaded whenever scoreSlot is not 0. Since it is set to -1 after release, every
      // call loads it again.
      if(scoreSlot != 0)
      {
        scoreSlot = 0;
        loadScoreTable(scoreSlot);
      }
      String currentScoreText = buildScoreText();
      scoreSlot = -1;
      releaseScoreTable();
      return currentScoreText;
    }
    return "";
  }

  /**
   * drawBoard
   * 
   * Draws the tiled background and, when no dialog is open, the frame around it.
   */
  private static void drawBoard()
  {
    menuIdle = false;
    if(!loaded)
    {
      graphics.setColor(0x770000);
      graphics.fillRect(0, 0, 800, 480);
      return;
    }
    setClipRect(0, 0, 800, 480);
    int offsetY = 0;
    for(int j = 0; j < 14; j++)
    {
      int offsetX = 0;
      for(int i = 0; i < 23; i++)
      {
        if(j < 7)
        {
          drawImage(1, offsetX, offsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        else if(j == 7)
        {
          drawImage(2, offsetX, offsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        else if(j > 7)
        {
          drawImage(3, offsetX, offsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        offsetX += 36;
      }
      // the row after the middle one is skipped
      if(j == 7)
      {
        offsetY += 36;
        j++;
      }
      offsetY += 36;
    }
    // The frame is drawn only with no dialog open, no boss defeated, no forced redraw and a flash
    // count of 0.
    if((!dialogOpen) && (!drawingPrompt) && (!drawingLoading) && (menuStack[stackPointer] == 0))
    {
      fillGradientRect(10, 58, 780, 4, 0xffee22, 0, 4);
      // The lower line sits above the bottom text: 470 minus the font height, minus 8.
      fillGradientRect(10, 470 - fontHeight(0) - 2 - 6, 780, 4, 0xffee22, 0, 4);
      drawImage(4, 12, 12, Graphics.TOP | Graphics.LEFT, 0);
      drawImage(4, 788, 12, Graphics.TOP | Graphics.RIGHT, 0);
      drawImage(0, 400, 35, Graphics.HCENTER | Graphics.VCENTER, 0);
    }
    if((!introActive) && (!drawingLoading))
    {
      spawnTopPopup();
    }
    graphics.setColor(0xffffff);
  }

  /**
   * getLabel
   * 
   * Returns the text to be shown in the given UI element
   * 
   * @param messageNo
   *          message identifier
   * 
   * @return text to show in the UI element
   */
  private static String getLabel(int messageNo)
  {
    switch(messageNo)
    {
      case 1:
        return labels[48];
    }
    // Every number but 1 gives null, so callers must handle it.
    return null;
  }
  
  private static void startGame(boolean hasSavedGame)
  {
    if(hasSavedGame)
    {
      setTableEntry(1, 3, 1);
    }
    else
    {
      setTableEntry(1, 3, 0);
    }
  }
}
