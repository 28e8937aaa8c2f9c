/*
 * Runs a column-drop gem game on a 6-by-11 board, plus a level picker and a score list, with all
 * state in static fields. resetGame allocates the pools, startGame resets a round and enters state
 * 4, and tick then advances a state machine each frame. States 1 and 5 move falling gems, land
 * them with placePiece, resolve clears in tryMove, decay cleared cells and refill gaps, while
 * states 2 and 3 run timed level-clear and game-over steps. handlePress and handleRelease turn
 * keys and touches into column moves and actions. resetGame must run before startGame, because
 * startGame uses the pools that resetGame fills.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all methods share one game state whichever instance runs.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  public static int[] intTable;
  public static int stateValue;
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[] chunkBuffer = new byte[4096];
  public static byte[] pngData = new byte[32183];
  public static int pngLength;
  public static byte[] pngBuffer = new byte[32183];
  public static int pngBufferLength;
  public static Image[] images = new Image[49];
  public static boolean[] imageLoaded;
  public static int displayMode;
  public static int loadStep;
  public static int loadTotal;
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static int shadowColor;
  public static int optionValue;
  public static int refreshCount;
  public static int scrollValue;
  public static int frameTime;
  public static int viewState;
  public static int waitTime;
  public static boolean optionEnabled;
  public static int viewX;
  public static int viewY;
  public static int viewDepth;
  public static int areaWidth;
  public static int areaHeight;
  public static byte[] settings;
  public static short[] shortTable;
  public static int[] indexTable;
  public static boolean needsLayout;
  public static boolean needsRefresh;
  public static byte byteState;
  public static int pointerState;
  public static int pointerX;
  public static int pointerY;
  public static int pressX;
  public static int pressY;
  public static String[] labels = new String[71];
  public static Graphics graphics;
  public static boolean loaded = false;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  public static boolean needsRepaint;
  public static boolean needsRedraw;
  public static int menuSelection;
  public static int menuSize;
  public static int menuPage;
  public static int menuTop;
  public static int screenTimer;
  public static int screenDelay;
  public static int[] highScores;
  public static String[] highScoreNames;
  public static int layoutX;
  public static int layoutY;
  public static int layoutWidth;
  public static int maxScroll;
  public static int scrollRow;
  public static String statusText;
  /**
   * Play field cells sit at board[row * 6 + column], with rows 0 to 10 running from top to bottom
   * on screen. A value of 0 is empty, 29 to 31 are decay stages of cleared cells, and 11 stops a
   * type-3 blast.
   */
  public static int[] board;
  /**
   * countFloodCells fills this, and tryMove reads the type of entry 0 to score a match.
   */
  public static Piece[] matchedCells;
  public static int menuFrame;
  public static int menuTimer;
  public static int menuX;
  public static int scoreSlot;
  public static int menuY;
  /**
   * Ring buffer of 10 floating texts: bubbleHead is the first live slot and bubbleCount says how
   * many follow it, wrapping past slot 9.
   */
  public static FloatingText[] floatingTexts;
  public static int bubbleHead;
  public static int bubbleCount;
  public static boolean bubblesFrozen;
  public static int buttonSize;
  public static int titleFontHeight;
  public static int arrowWidth;
  public static int buttonY;
  public static int pickerWidth;
  public static int pickerLeft;
  public static int pickerRight;
  public static boolean scoresFromGame;
  public static int scoresScroll;
  public static boolean gameStopped;
  /**
   * Phase of the round: 4 before play, 1 playing, 5 running until the board settles, 2 level
   * cleared and 3 game over. tick branches on this value.
   */
  public static int screenState;
  public static int stateStartTime;
  /**
   * Pool of 66 gem records, one per board cell; tick walks only the first fallingCount entries.
   */
  public static EventHandler[] fallingGems;
  public static short fallingCount;
  /**
   * Indexes into fallingGems of gems that landed this tick, with -1 in unused slots;
   * removeFinishedMoves consumes them and resets them.
   */
  public static int[] landedGems;
  public static int landedCount;
  /**
   * Five gem entries; while queueActive is set, tick steps the first queueCount of them toward
   * their targets in state 1.
   */
  public static EventHandler[] queue;
  public static short queueCount;
  public static boolean queueActive;
  public static int dropStart;
  public static int lastDecayTime;
  public static int blinkTick;
  public static boolean blinkState;
  public static int lastSwapTime;
  public static int lastDropTime;
  public static int lastInputTime;
  public static boolean boardChanged;
  /**
   * Per-column row of the highest filled cell: 11 when the column is empty and 0 when it is full.
   * A value of 0 or less under a falling gem ends the game.
   */
  public static int[] columnTops;
  public static int dropInterval;
  public static byte shakeStep;
  public static int lastShakeTime;
  public static byte currentLevel;
  public static byte shownLevel;
  public static boolean autoDrop;
  public static int levelIntroFrame;
  public static byte cursorColumn;
  public static int score;
  public static int shownScore;
  public static int clearBonus;
  /**
   * Counts consecutive landed gems with row -1 that cleared something; such a gem that clears
   * nothing resets it to 0.
   */
  public static int chainCount;
  public static int comboCount;
  public static short gemsLeft;
  public static short gemsLeftStart;
  public static short shownGemsLeft;
  public static int spawnCounter;
  public static String playerName;
  public static boolean resumed;
  public static boolean loadingGame;
  public static int lastKey;
  public static boolean keyHandled;
  public static String lastTitle;
  public static boolean specialSoundOn;
  public static boolean scoreSoundOn;
  public static int scoreSoundStart;
  public static boolean bigScoreSoundOn;
  public static int bigScoreSoundStart;
  public static boolean clickSoundOn;
  public static int clickSoundStart;
  public static boolean decaySoundOn;
  public static int decaySoundStart;
  /**
   * Set on the first tick of state 2 so clearPendingActions runs once per level clear; it is
   * cleared again when the 2000 ms wait ends.
   */
  public static boolean levelClearEntered;
  public static boolean gameOverEntered;
  public static Effect[] effects;
  public static byte popupHead;
  public static int lastPopupTime;
  public static int popupStepTime;
  public static int popupInterval;
  public static boolean boardTouchHeld;
  /**
   * Column first touched on the board, or -1 while no touch is active.
   */
  public static byte dragColumn;
  /**
   * Counts taps on the cursor column within one touch sequence. handleRelease acts only when the
   * count exceeds 1, and dragging to another column resets it to 1.
   */
  public static int dragRepeats;

  /**
   * For event 10, prepares the level picker from settings[3] and font metrics; for event 5, builds
   * and lays out the score list from table slot 0.
   */
  private static void setupScreen(int eventType) {
    if (eventType == 10) {
      resetInput();
      // The level is read from settings byte 3 and held at 1 or more, since startLevel and the
      // level bonus both use it.
      currentLevel = settings[3];
      if (currentLevel < 1) {
        currentLevel = 1;
      }
      buttonSize = fontHeight(512);
      titleFontHeight = fontHeight(513);
      arrowWidth = textWidth(512, "<");
      // Places the button row one pixel below a title drawn at y 30.
      buttonY = 30 + titleFontHeight + 1;
      pickerWidth = (arrowWidth * 4) + buttonSize;
      // Centres the level picker on x = 400. For arrowWidth 10 and buttonSize 20, pickerWidth is 60,
      // giving 370 to 430.
      pickerLeft = 400 - (pickerWidth >> 1);
      pickerRight = pickerLeft + pickerWidth;
    } else if (eventType == 5) {
      // Slot 0 holds the list shown here. It is loaded only when another slot is current,
      // including the -1 left after a release.
      if (scoreSlot != 0) {
        scoreSlot = 0;
        loadScoreTable(scoreSlot);
      }
      String text = buildScoreText();
      // Marks no table as loaded once the text is built, so the next visit loads slot 0 again.
      scoreSlot = -1;
      releaseScoreTable();
      // The text area is 750 wide and as tall as the space from y 70 to 470, less one font line
      // and 4 pixels of margin. With a 20-pixel font that gives 470 - 20 - 4 - 70 = 376.
      layoutText(512, text, 750, 470 - fontHeight(0) - 2 - 2 - 70, true);
      scoresScroll = 0;
    }
  }

  /**
   * Draws the picker buttons for event 10. For event 5, draws the background, a centred title, the
   * visible score rows from scoresScroll, arrows only where scrolling can move, and the soft keys.
   */
  private static void paintScreen(int eventType) {
    if (eventType == 10) {
      drawMenuButtons();
    } else if (eventType == 5) {
      render();
      int title = textWidth(513, labels[41]);
      graphics.setColor(16772642);
      shadowColor = 0;
      // Centred on x 400, so a title 200 pixels wide starts at x 300.
      drawText(513, labels[41], 400 - (title >> 1), 30, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16772642);
      shadowColor = 0;
      drawTextRows(512, 25, 70, scoresScroll);
      boolean drawUp = false;
      if (scoresScroll > 0) {
        drawUp = true;
      }
      boolean drawDown = false;
      if (scoresScroll < maxScroll) {
        drawDown = true;
      }
      drawScrollArrows(drawUp, drawDown);
      // After a finished game the soft keys get frame 18; from the menu they get highlight 6
      // instead, and the other argument stays -1.
      int highlight = -1;
      int frame = -1;
      if (scoresFromGame) {
        frame = 18;
      } else {
        highlight = 6;
      }
      drawSoftKeys(frame, highlight);
    }
  }

  /**
   * Event 10 goes to handleEntryKeys. Event 5 scrolls the list by keys or arrow touches within 0
   * to maxScroll, and leaves through activateItem(12, 1).
   */
  private static void handleInput(int keys, int eventType) {
    if (eventType == 10) {
      handleEntryKeys(keys);
      return;
    } else if (eventType == 5) {
      if (scoresScroll < maxScroll && containsKey(keys, 262164)) {
        scoresScroll++;
      }
      if (scoresScroll > 0 && containsKey(keys, 262160)) {
        scoresScroll--;
      }
      // When arriving from a game only key 262168 leaves, and scoresFromGame is cleared so later
      // visits from the menu use the other key.
      if (scoresFromGame && containsKey(keys, 262168)) {
        scoresFromGame = false;
        activateItem(12, 1);
      } else if (!scoresFromGame && containsKey(keys, 131100)) {
        activateItem(12, 1);
      }
      // A touch on the down arrow returns at once, so one event never scrolls down and then back
      // up.
      if (scoresScroll < maxScroll && isArrowTouched(3)) {
        scoresScroll++;
        return;
      }
      if (scoresScroll > 0 && isArrowTouched(2)) {
        scoresScroll--;
      }
    }
  }

  /**
   * Allocates the per-session pools: 66 falling-gem records, 5 queue entries, 10 popup effects, an
   * empty board, and column tops all set to 11.
   */
  private static void resetGame() {
    landedGems = newIntArray(66, -1);
    board = new int[66];
    for (int i = 0; i < 66; ++i) {
      board[i] = 0;
    }
    scoreSlot = -1;
    playerName = "";
    loadingGame = false;
    // Forces the level in settings[3] to at least 1, as setupScreen also does.
    if (settings[3] <= 0) {
      settings[3] = 1;
    }
    fallingGems = new EventHandler[66];
    for (int i = 0; i < 66; ++i) {
      fallingGems[i] = newGem();
    }
    queue = new EventHandler[5];
    for (int i = 0; i < 5; ++i) {
      queue[i] = newGem();
    }
    columnTops = newIntArray(6, 11);
    effects = new Effect[10];
    for (int i = 0; i < 10; ++i) {
      effects[i] = newPopup();
    }
    popupHead = 0;
    lastPopupTime = 0;
    popupStepTime = 0;
    popupInterval = 2000;
  }

  /**
   * Loads string group 3 and image group 2, empties the falling and landed lists, and enters state
   * 4. A fresh game also resets score and queue and calls startLevel(false). Needs resetGame to
   * have filled fallingGems, landedGems, queue and effects.
   */
  private static void startGame() {
    loadStrings(3);
    loadImageGroup(2);
    for (int i = 0; i < 66; ++i) {
      resetGem(fallingGems[i]);
    }
    fallingCount = 0;
    for (int i = 0; i < 66; ++i) {
      landedGems[i] = -1;
    }
    landedCount = 0;
    dropStart = frameTime;
    lastDecayTime = 0;
    blinkTick = 0;
    blinkState = true;
    lastInputTime = 0;
    lastSwapTime = 0;
    lastDropTime = 0;
    shakeStep = 0;
    lastShakeTime = 0;
    cursorColumn = 0;
    shownGemsLeft = 0;
    spawnCounter = 0;
    chainCount = 0;
    comboCount = 0;
    // A new floating-text pool is made each round; endGame sets it to null.
    floatingTexts = new FloatingText[10];
    for (int i = 0; i < 10; ++i) {
      floatingTexts[i] = new FloatingText();
    }
    bubbleHead = 0;
    bubbleCount = 0;
    bubblesFrozen = false;
    int index = 0;
    screenState = 4;
    // When resumed is set, score and level progress carry over and only per-round state is
    // reset.
    if (!resumed) {
      stateStartTime = 0;
      shownLevel = 0;
      score = 0;
      shownScore = 0;
      boardChanged = true;
      dropInterval = 0;
      autoDrop = false;
      levelIntroFrame = 0;
      gemsLeft = 0;
      gemsLeftStart = 0;
      for (int i = 0; i < 5; ++i) {
        resetGem(queue[i]);
      }
      queueCount = 0;
      queueActive = false;
      // Guards against level 0 so the first startLevel sees level 1.
      if (currentLevel == 0) {
        currentLevel++;
      }
      startLevel(false);
    }
    gameStopped = false;
    needsRedraw = true;
    clearPendingActions();
    for (int i = 0; i < 10; ++i) {
      resetPopup(effects[i]);
    }
    popupHead = 0;
    lastPopupTime = 0;
    popupStepTime = 0;
    boardTouchHeld = false;
    dragColumn = -1;
    dragRepeats = 0;
  }

  /**
   * Undoes the loads made by startGame and drops the floating texts; floatingTexts stays null
   * until startGame runs again.
   */
  private static void endGame() {
    clearStrings(3);
    unloadImageGroup(2);
    playerName = null;
    for (int i = 0; i < 10; ++i) {
      floatingTexts[i] = null;
    }
    floatingTexts = null;
    bubbleHead = 0;
    bubbleCount = 0;
    lastTitle = "";
  }

  private static void stopGame() {
    // Once this is set, tick returns false at once in every state until startGame clears it.
    gameStopped = true;
  }

  /**
   * In state 1, maps keys to column moves and actions, and touches to board columns and two bottom
   * buttons. In state 4, scrolls the text page or starts play. Each handled input stamps
   * lastInputTime, which the key repeat in tick measures from.
   */
  private static void handlePress(int keys) {
    // Stays false unless a key below is acted on, and while false it disables key repeat in tick.
    keyHandled = false;
    if (screenState == 1) {
      if (containsKey(keys, 262156)) {
        increaseColumn();
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
      }
      if (containsKey(keys, 262152)) {
        decreaseColumn();
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
      }
      if (containsKey(keys, 262148)) {
        updateGameplay();
        lastInputTime = frameTime;
        keyHandled = true;
        lastKey = keys;
      }
      // The branches from here on are exclusive and all return, while each of the three checks
      // above can fire on the same press.
      if (containsKey(keys, 262144) || containsKey(keys, 112)) {
        pollTimer();
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
        return;
      } else if (containsKey(keys, 113)) {
        lastKey = keys;
        lastInputTime = frameTime;
        keyHandled = true;
        exitGame();
        return;
      } else if (containsKey(keys, 97)) {
        int x = pressX;
        int y = pressY;
        boardTouchHeld = true;
        // The x range 254 to 398 spans 6 columns of 24 pixels. The y range 75 to 363 spans 288
        // pixels, from one cell above row 0 at y 99 to the bottom of row 10.
        if (254 <= x && x <= 398 && 75 <= y && y <= 363) {
          dragColumn = toColumn(x);
          // A touch on a new column moves the cursor there and starts the count at 1. Another
          // touch on the cursor column raises the count, so the second tap on a column acts on
          // release.
          if (dragColumn != cursorColumn) {
            setColumnFromX(x);
            dragRepeats = 1;
          } else {
            dragRepeats++;
          }
          lastInputTime = frameTime;
          return;
        } else if (11 < x && x < 45 && 441 < y && y < 465) {
          boardTouchHeld = false;
          pollTimer();
          lastInputTime = frameTime;
          return;
        } else if (752 < x && x < 782 && 441 < y && y < 465) {
          boardTouchHeld = false;
          exitGame();
          resetInput();
          lastInputTime = frameTime;
        }
        return;
      } else {
        return;
      }
    } else if (screenState == 4) {
      if (containsKey(keys, 262168)) {
        setPhase(1);
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
        return;
      } else if (containsKey(keys, 262144) && scrollRow > 0) {
        moveCursorPage(3);
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
        return;
      } else if (containsKey(keys, 262148) && scrollRow < maxScroll) {
        moveCursorPage(1);
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
        return;
      } else if (containsKey(keys, 113)) {
        exitGame();
        lastKey = keys;
        keyHandled = true;
        lastInputTime = frameTime;
        return;
      } else if (containsKey(keys, 97)) {
        if (isArrowTouched(2) && scrollRow > 0) {
          moveCursorPage(3);
          lastInputTime = frameTime;
          return;
        } else if (isArrowTouched(3) && scrollRow < maxScroll) {
          moveCursorPage(1);
          lastInputTime = frameTime;
          return;
        }
        // A touch off the arrows starts play. dragRepeats is set to 1 so the release of that same
        // touch does not trigger updateGameplay.
        setPhase(1);
        lastInputTime = frameTime;
        dragRepeats = 1;
      }
    }
  }

  /**
   * Ends a touch. updateGameplay runs only after a repeat tap on the cursor column with no drag to
   * another column, and the drag state is cleared in every case.
   */
  private static void handleRelease(int keys) {
    if (containsKey(keys, 97)) {
      if (dragRepeats > 1) {
        updateGameplay();
      }
      dragColumn = -1;
      boardTouchHeld = false;
    }
  }

  /**
   * Advances one frame and returns whether anything is live: false once stopped or for an unlisted
   * state. needsRepaint is set in every live state except on the final game-over tick.
   */
  private static boolean tick() {
    if (gameStopped) {
      return false;
    }
    if (screenState == 1 || screenState == 5) {
      // A held left or right key repeats every 200 ms after the last input, but only if its first
      // press was handled. lastKey becomes -1 so the lastKey check does not block the next repeat.
      if (frameTime - lastInputTime >= 200) {
        if (isKeyDown(262156) && keyHandled && lastKey != 262156) {
          increaseColumn();
          lastInputTime = frameTime;
          lastKey = -1;
        } else if (isKeyDown(262152) && keyHandled && lastKey != 262152) {
          decreaseColumn();
          lastInputTime = frameTime;
          lastKey = -1;
        }
      }
      // While a board touch is held the cursor follows the pointer; leaving dragColumn resets
      // dragRepeats so the release will not act.
      if (boardTouchHeld) {
        if (254 <= pointerX && pointerX <= 398 && 75 <= pointerY && pointerY <= 363) {
          setColumnFromX(pointerX);
          if (cursorColumn != dragColumn) {
            dragRepeats = 1;
          }
        }
        lastInputTime = frameTime;
      }
      // Sound flags switch off after fixed lengths of 277, 66, 424 and 710 ms.
      if (decaySoundOn && frameTime - decaySoundStart >= 277) {
        decaySoundOn = false;
      }
      if (clickSoundOn && frameTime - clickSoundStart >= 66) {
        clickSoundOn = false;
      }
      if (scoreSoundOn && frameTime - scoreSoundStart >= 424) {
        scoreSoundOn = false;
      }
      if (bigScoreSoundOn && frameTime - bigScoreSoundStart >= 710) {
        bigScoreSoundOn = false;
      }
      if (isIdleTimeout() && autoDrop && screenState == 1) {
        updateCountdown();
      }
      // Cleared cells pass through 29, 30 and 31 before becoming empty. At most one decay pass
      // runs every 400 ms, latest stage first so a cell moves one stage per pass. Only the step to
      // 0 opens holes, so only that step triggers a refill.
      if (frameTime - lastDecayTime >= 400) {
        if (fillGaps(31, 31, 0) > 0) {
          boardChanged = true;
          refillSlots();
        }
        if (fillGaps(30, 30, 31) > 0) {
          boardChanged = true;
        }
        if (fillGaps(29, 29, 30) > 0) {
          boardChanged = true;
          if (!specialSoundOn) {
            decaySoundOn = true;
            decaySoundStart = frameTime;
          }
        }
        lastDecayTime = frameTime;
      }
      landedCount = 0;
      boolean spawnedGem = false;
      // Each live falling gem moves. A top at 0 or less in its column ends the game at once. A gem
      // that leaves bounds lands: its type goes on top of its column, and its index is queued in
      // landedGems for removeFinishedMoves.
      for (int i = 0; i < fallingCount; ++i) {
        if (fallingGems[i].type != 0) {
          updateRunner(fallingGems[i], i);
          if (columnTops[fallingGems[i].column] <= 0) {
            setPhase(3);
            discardSave();
            break;
          }
          if (isOutOfBounds(fallingGems[i])) {
            // When a type 2 or 3 gem lands, specialSoundOn is cleared so score sounds can play
            // again.
            if (fallingGems[i].type == 2 || fallingGems[i].type == 3) {
              specialSoundOn = false;
            }
            placePiece(fallingGems[i].column, fallingGems[i].type);
            landedGems[landedCount] = i;
            landedCount++;
            markGemForRemoval(i);
            spawnedGem = true;
          }
        }
      }
      removeFinishedMoves();
      // After a game over on this tick, no gems are removed and no queue or text updates run.
      if (screenState != 3) {
        if (spawnedGem) {
          removeMarkedGems();
        }
        if (queueActive && screenState == 1) {
          for (int i = 0; i < queueCount; ++i) {
            if (queue[i].type != 0) {
              stepTowardTarget(queue[i], i);
            }
          }
        }
        int startCell = 0;
        int endCell = 0;
        if (bubbleCount > 0) {
          // floating texts live in a ring buffer of 10 slots
          int first;
          int last;
          int wrapFirst;
          int wrapLast;
          // With head 8 and count 4, slots 8 to 9 run, then 0 to 1. With head 6 and count 4 the
          // sum is 10, so slots 6 to 9 run and the wrap range 0 to -1 is empty.
          if (bubbleHead + bubbleCount < 10) {
            first = bubbleHead;
            last = bubbleHead + bubbleCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
          } else {
            first = bubbleHead;
            last = 9;
            wrapFirst = 0;
            wrapLast = bubbleHead + bubbleCount - 1 - 10;
          }
          for (int i = first; i <= last; ++i) {
            updateBubble(i);
          }
          if (wrapFirst != -1) {
            for (int i = wrapFirst; i <= wrapLast; ++i) {
              updateBubble(i);
            }
          }
        }
      }
      // State 5 ends only when nothing is falling, nothing landed this tick and no cell is still
      // decaying; the game then moves to level clear.
      if (screenState == 5 && fallingCount == 0 && !spawnedGem && !containsCellInRange(29, 31)) {
        clearBonus = 0;
        setPhase(2);
      }
      needsRepaint = true;
      return true;
    } else if (screenState == 2) {
      if (!levelClearEntered) {
        clearPendingActions();
        levelClearEntered = true;
      }
      // After 2000 ms the level bonus is level times 1000, for example 5000 on level 5. Level 99
      // ends the game instead of starting level 100.
      if (frameTime - stateStartTime >= 2000) {
        levelClearEntered = false;
        addScore(currentLevel * 1000, -1, -1);
        if (currentLevel >= 99) {
          setPhase(3);
          discardSave();
        } else {
          startLevel(true);
          setPhase(4);
        }
      }
      needsRepaint = true;
      return true;
    } else if (screenState == 4) {
      needsRepaint = true;
      return true;
    } else if (screenState == 3) {
      if (!gameOverEntered) {
        clearPendingActions();
        gameOverEntered = true;
      }
      needsRepaint = true;
      if (frameTime - stateStartTime >= 3000) {
        gameOverEntered = false;
        if (scoreSlot != 0) {
          scoreSlot = 0;
          loadScoreTable(scoreSlot);
        }
        // Only a score at least equal to the tenth table entry gets a name prompt, and the name is
        // passed to renderText with the score and level.
        if (score >= highScores[9]) {
          playerName = promptForText(labels[54], playerName, 26, 8);
          renderText(playerName, score, currentLevel);
        }
        popupInterval = 2000;
        clearPendingActions();
        playSound(4, 0);
        setRestartIndex(5);
        scoresFromGame = true;
        // stopGame makes later ticks return false, and scoresFromGame tells the score screen to
        // use its from-game key and soft keys.
        stopGame();
        needsRepaint = false;
      }
      return true;
    }
    return false;
  }

  /**
   * Resolves each gem in landedGems through tryMove, then frees its slot. Only gems with row -1
   * affect comboCount: clearing raises it, and clearing nothing resets it. From 2 upward a message
   * shows: 2 uses labels[69]; 3 to 5 use labels[60] to labels[62] and 6 or more use labels[63],
   * each inserted into labels[70].
   */
  private static void removeFinishedMoves() {
    byte moved = 0;
    for (int i = 0; i < landedCount; ++i) {
      if (landedGems[i] != -1) {
        if (tryMove(fallingGems[landedGems[i]]) && fallingGems[landedGems[i]].row == -1) {
          comboCount++;
          if (comboCount >= 2) {
            String text;
            if (comboCount >= 3) {
              int column = comboCount - 3;
              if (column > 3) {
                column = 3;
              }
              String comboText = labels[60 + column];
              String[] values = new String[] { "" + comboCount, comboText };
              text = formatMessage(labels[70], values);
            } else {
              text = replacePlaceholder(labels[69], "" + comboCount, 1);
            }
            addMessage(text, 16772642, 326, 231, 500, 7798784, true);
          }
        } else if (fallingGems[landedGems[i]].row == -1) {
          comboCount = 0;
        }
        landedGems[i] = -1;
        moved++;
      }
    }
    landedCount -= moved;
  }

  /**
   * Settles the board without animation: lands every falling gem at once, resolves clears, empties
   * all decay cells 29 to 31 in one step, and refills. It repeats while the refill spawned gems
   * and fallingCount ended above the count taken before removeMarkedGems.
   */
  private static void cascadeMoves() {
    boolean moved;
    boolean added;
    do {
      for (int i = 0; i < fallingCount; ++i) {
        placePiece(fallingGems[i].column, fallingGems[i].type);
        landedGems[landedCount] = i;
        landedCount++;
        markGemForRemoval(i);
      }
      removeFinishedMoves();
      fillGaps(29, 31, 0);
      short count = fallingCount;
      removeMarkedGems();
      moved = refillSlots();
      added = false;
      if (count < fallingCount) {
        added = true;
      }
    } while (moved && added);
  }

  /**
   * For each column, finds the lowest empty cell between row 10 and the top, turns every filled
   * cell above it into a falling gem and clears those cells. Example: a top of 7 and an empty row
   * 9 spawn gems from rows 8 and 7, clear rows 7 to 9, and leave the top at 10. Only one gap per
   * column is handled per call, and the result says whether any column had one.
   */
  private static boolean refillSlots() {
    boolean spawned = false;
    for (int x = 0; x <= 5; ++x) {
      int topRunIdx = columnTops[x];
      for (int y = 10; y >= topRunIdx; --y) {
        if (board[y * 6 + x] == 0) {
          spawned = true;
          spawnPiece(x, y - 1, topRunIdx);
          clearColumns(x, y - topRunIdx + 1);
          break;
        }
      }
    }
    return spawned;
  }

  /**
   * Walks rows from startRow up to endRow and turns each nonempty cell into a falling gem through
   * one entry, which is filled, passed to addFallingGem and reset for each cell.
   */
  private static void spawnPiece(int column, int startRow, int endRow) {
    EventHandler entry = newGem();
    for (int row = startRow; row >= endRow; --row) {
      int type;
      if ((type = board[row * 6 + column]) != 0) {
        entry.column = column;
        // Scaled positions: column 2 gives (254 + 48) * 3640 = 1099280, and row 3 gives (99 + 72)
        // * 1985 = 339435.
        entry.x = (254 + column * 24) * 3640;
        entry.y = (99 + row * 24) * 1985;
        entry.type = type;
        entry.spawnTime = frameTime;
        entry.row = row;
        addFallingGem(entry);
        resetGem(entry);
      }
    }
  }

  /**
   * Each column's top index lives in columnTops: the row of its highest filled cell, with 11
   * meaning an empty column. Rows grow upward from 10, and cells sit at board[row * 6 + column]. A
   * piece goes into the row just above the current top. On a column already at top 0 the index
   * drops to -1 and nothing is written.
   */
  private static void placePiece(int column, int type) {
    // A column already at -1 fails this check, so repeated placements on a full column stop there.
    if (columnTops[column] >= 0 && columnTops[column] <= 11) {
      --columnTops[column];
      if (columnTops[column] >= 0) {
        board[columnTops[column] * 6 + column] = type;
        boardChanged = true;
      }
    }
  }

  /**
   * Clears the top cell and lowers the column top by one; does nothing for a negative column or an
   * empty column at 11.
   */
  private static void removePiece(int column) {
    if (column < 0) {
      return;
    }
    if (columnTops[column] >= 0 && columnTops[column] <= 10) {
      board[columnTops[column] * 6 + column] = 0;
      boardChanged = true;
      ++columnTops[column];
    }
  }

  /**
   * Zeroes amount cells from the column top downward and moves the top by amount, capped at 11 for
   * an empty column.
   */
  private static void clearColumns(int column, int amount) {
    int runStart = columnTops[column];
    for (int j = 0; j < amount; ++j) {
      board[(runStart + j) * 6 + column] = 0;
    }
    columnTops[column] = min(runStart + amount, 11);
  }

  /**
   * Resolves a landed gem at its column top row (base) and returns whether it cleared anything.
   * Type 2 marks every cell matching the one beneath it; type 3 marks cells below and along its
   * row; other types clear flood groups of 3 or more. Cleared cells become 29 to start decay, and
   * the two special types remove themselves with removePiece.
   */
  private static boolean tryMove(EventHandler actor) {
    if (actor.column < 0 || actor.column > 5) {
      return false;
    }
    int base;
    if ((base = columnTops[actor.column]) < 0 || base > 10) {
      return false;
    }
    if (base > 10) {
      return false;
    }
    if (actor.type == 2) {
      int removed = 0;
      // At row 10 there is nothing beneath, so nothing is cleared or scored.
      if (base < 10) {
        int type = board[(base + 1) * 6 + actor.column];
        removed = fillGaps(type, type, 29);
        addScore(clearScore(type, 2, removed, false), actor.column, base + 1);
      }
      removePiece(actor.column);
      announceStreak(removed);
      return removed > 0;
    } else if (actor.type == 3) {
      int cleared = 0;
      if (base <= 10) {
        // marks cells below and to both sides, stopping at walls (type 11)
        for (int y = base + 1; y <= 10; ++y) {
          int type = board[y * 6 + actor.column];
          if (type == 11) {
            break;
          }
          if (type != 0) {
            board[y * 6 + actor.column] = 29;
            ++cleared;
          }
        }
        for (int x = actor.column - 1; x >= 0; --x) {
          int type = board[base * 6 + x];
          if (type == 11) {
            break;
          }
          if (type != 0) {
            board[base * 6 + x] = 29;
            ++cleared;
          }
        }
        for (int x = actor.column + 1; x <= 5; ++x) {
          int type = board[base * 6 + x];
          if (type == 11) {
            break;
          }
          if (type != 0) {
            board[base * 6 + x] = 29;
            ++cleared;
          }
        }
      }
      addScore(clearScore(3, 3, cleared, false), actor.column, base + 1);
      removePiece(actor.column);
      announceStreak(cleared);
      return cleared > 0;
    } else {
      boolean changed = false;
      int matched;
      // A gem carrying a board row, as spawnPiece gives, checks every row from base down to 10 and
      // passes true to clearScore; a gem with row -1 checks only its landing cell.
      if (actor.row != -1) {
        for (int y = base; y <= 10; ++y) {
          if ((matched = countFloodCells(actor.column, y)) >= 3) {
            changed = true;
            addScore(clearScore(matchedCells[0].type, matchedCells[0].type, matched, true), actor.column, base + 1);
            // applyFill(29) marks the matched group for decay; clearFillStack runs after every
            // search, whether or not it matched.
            applyFill(29);
          }
          announceStreak(matched);
          clearFillStack();
        }
      } else {
        if ((matched = countFloodCells(actor.column, base)) >= 3) {
          changed = true;
        }
        if (matched >= 3) {
          addScore(clearScore(matchedCells[0].type, matchedCells[0].type, matched, false), actor.column, base + 1);
          applyFill(29);
        }
        clearFillStack();
        announceStreak(matched);
      }
      return changed;
    }
  }

  /**
   * Shows labels[67] when a single resolve clears 5 or more cells.
   */
  private static void announceStreak(int cleared) {
    if (cleared >= 5) {
      addMessage(labels[67], 16772642, 326, 231, 500, 7798784, true);
    }
  }

  /**
   * Adds amount to score. An amount of 100 or more also shows the number at the cell screen
   * position and starts a sound, the big one above 1000, unless a special sound is on. The level
   * bonus passes -1, -1, which places its text at 230, 75; exactly 1000 gets the normal sound.
   */
  private static void addScore(int amount, int x, int y) {
    score += amount;
    if (amount >= 100) {
      addBubble(formatNumber(amount), 254 + x * 24, 99 + y * 24, true, 66);
      if (amount > 1000) {
        if (!specialSoundOn) {
          bigScoreSoundOn = true;
          bigScoreSoundStart = frameTime;
        }
      } else if (!specialSoundOn) {
        scoreSoundOn = true;
        scoreSoundStart = frameTime;
      }
    }
  }

  /**
   * Plain record for one floating text; startGame creates the instances held in floatingTexts.
   */
  static final class FloatingText {
    public String text;
    public boolean bold;
    public int kind;
    public int color;
    public int outlineColor;
    public int x;
    public int y;
    public int startTime;
    public int duration;
    public int speed;
  }

}
