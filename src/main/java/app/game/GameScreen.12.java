/*
 * Holds the whole game state in static fields and drives board stages (state 0 to 5) and special
 * screens (state -1 to -6). enterScreen loads frames, strings, sounds and data for the current
 * state and allocates that state's arrays. leaveScreen releases them by the same state tests, so
 * what it frees matches only while state still holds the value it had on entry. For board stages
 * and the last three special screens, resetLevel clears per-round counters; board stages then also
 * empty the 80-cell board and call loadStage, which fills it from the record chosen by levelIndex.
 * updateFrame then advances timers by frameDelta, moves the cursor on held keys, and runs board
 * steps only while comboWindow and attackCount are both 0.
 */
package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas implements Runnable, CommandListener {

    public static int sharedValue;
    /**
     * Byte forms of the PNG chunk type names IEND and IDAT.
     */
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static boolean paused = false;
    public static byte[] frameBufferA = new byte[173700];
    public static byte[] decodeBuffer = new byte[173700];
    public static int phase = 0;
    public static int bitPosition = 0;
    public static int soundRepeatCount = 1;
    public static int currentSound;
    public static int animPhase2;
    public static int gameTime;
    public static short[] gameData;
    public static Graphics graphics;
    public static boolean dirty2;
    public static int[] order = new int[13];
    public static int counterV;
    public static int counterX;
    public static int[] crcTable2;
    public static int boardPhase;
    public static int counterAh;
    public static int counterAk;
    public static int alignMode;
    public static int animStep;
    public static int columnSpan;
    public static int counterAp;
    public static int bonusCount;
    public static int boxHeight;
    public static int counterAu;
    public static int colOffset;
    public static int bonusPoints;
    public static boolean flagEE;
    public static int counterAA;
    public static int[] cursorSlots;
    public static int counterAD;
    public static int counterAF;
    public static boolean flagHH;
    public static short[] sineTable;
    public static byte[] byteK;
    public static int bonusTimer;
    public static byte byteC;
    public static byte byteD;
    public static byte byteE;
    public static byte byteF;
    public static byte bottomBound;
    public static byte attackPower;
    public static byte byteI;
    public static byte byteJ;
    public static byte byteKa;
    public static int countdown2;
    public static boolean flagII;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean flagJJ;
    public static boolean flagLL;
    public static boolean bonusActive;
    public static int leftIconX;
    public static byte byteP;
    public static byte byteR;
    public static byte byteS;
    public static int buttonRow;
    public static int comboTimer;
    public static byte byteU;
    public static int bonusLevel;
    public static boolean fireMode;
    public static boolean allowFire;
    public static boolean flagQQ;
    public static int bonusType;
    public static int bonusIndex;
    public static int bonusTimer3;
    public static int[] enemyHp;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyState;
    public static int counterBg;
    public static byte byteX;
    public static byte byteY;
    public static byte selectedBonus;
    public static byte byteCc;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int counterBj;
    public static int counterBk;
    public static boolean autoAdvance;
    public static byte[] unlockFlags;
    public static byte[] bytesM;
    public static byte actionPhase;
    public static String hintText;
    public static boolean flagSS;
    public static boolean blockInput;
    public static boolean battleOver;
    public static boolean flagVV;
    public static int counterBl;
    public static int frameDelta;
    public static int collected;
    public static int bonusCount2;
    public static int accuracyPercent;
    public static int bestScore2;
    public static int clock;
    public static int[] itemCounts;
    public static byte byteG3;
    public static boolean flagWW;
    public static boolean flagZZ;
    public static boolean flagAaa;
    public static boolean flagAbb;
    public static boolean dropRequested;
    public static int cursorDelay;
    public static byte byteH3;
    public static boolean advancePending;
    public static byte byteI3;
    /**
     * Selects which stage record loadStage reads from bytesY.
     */
    public static byte levelIndex;
    public static byte byteK3;
    public static int timeLeft;
    public static int bonusTimeLeft;
    public static boolean advanceRequested;
    public static int baseScore;
    public static int bestScore;
    public static boolean exitRequested2;
    public static int counterBD;
    public static int comboWindow;
    public static int attackCount;
    public static boolean flagAgg;
    public static boolean flagAhh;
    public static boolean flagAii;
    public static boolean flagAjj;
    public static boolean fallPending;
    public static byte byteN3;
    public static byte byteO3;
    public static byte gameMode;
    public static int waitTimer;
    public static int counterBJ;
    public static int counterBK;
    public static byte byteQ3;
    public static byte byteR3;
    public static byte[] bytesN;
    public static byte[] bytesO;
    public static byte[] aiTable;
    public static byte[] bytesQ;
    public static byte[] bytesR;
    public static int[] intsQ;
    public static int[] intsR;
    public static byte[] bytesS;
    public static byte[] animTable;
    public static int[] intsS;
    public static int[] intsT;
    public static byte[] bytesU;
    public static byte[] bytesV;
    public static byte[] bytesW;
    public static byte[] bytesX;
    /**
     * Mode selector: 0 to 5 are board stages that allocate the 80-cell board in enterScreen, and
     * -1 to -6 are special screens, each with its own resource set.
     */
    public static int state;
    public static int bossLevel;
    public static byte[] bytesY;
    public static int[] intsU;
    public static int[] costs;
    public static int[] animData;
    public static byte[] bytesZ;
    public static int counterBN;
    public static int[] enemyTimers;
    public static int[] enemyDirs;
    public static byte[] enemyKind;
    public static byte byteS4;
    public static int counterBO;
    public static int counterBP;
    public static byte bossState;
    public static byte[] sequence;
    public static byte byteU3;
    public static int counterBQ;
    public static boolean flagAll;
    public static int counterBR;
    public static int bonusWon;
    public static int counterBT;
    public static int counterBU;
    public static int baseRow;
    public static boolean keyRepeating;
    public static boolean flagAnn;
    public static boolean flagAoo;
    public static boolean flagApp;
    public static int counterCa;
    public static boolean flagAqq;
    public static int counterCb;
    public static int backgroundColor;
    public static int counterCd;
    public static int counterCe;

    private static void loadStage() {
      // record length of one stage entry depends on the mode
      int mult = (state == 1) ? 10 : ((state == 2) ? 81 : ((state == 3 || state == 4) ? 12 : 13));
      int offset = levelIndex * mult;
      byte padCount = 0;
      // Default cursor setup; states 1 and 2 keep it, and the other states replace it from the
      // first three record bytes.
      setCursor(5000, 0, 100);
      if (state == 1) {
         byteC = bytesY[offset];
         byteD = bytesY[offset + 1];
         byteF = bytesY[offset + 2];
         bottomBound = bytesY[offset + 3];
         attackPower = bytesY[offset + 4];
         byteI = bytesY[offset + 5];
         byteJ = bytesY[offset + 6];
         padCount = bytesY[offset + 7];
         // The stored byte is offset by 5 and the countdown scaled by 10, so bytes 7 and 12 give
         // byteKa 12 and countdown2 120.
         byteKa = (byte)(bytesY[offset + 8] + 5);
         countdown2 = bytesY[offset + 9] * 10;
      } else if (state == 2) {
         // The 81-byte record is 10 rows of 8 cells followed by one trailing byte. Each row is
         // copied into bytesW and pushed in with shiftSlots, row 0 first.
         byte rowIdx = 0;
         for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 8; c++) {
               bytesW[c] = bytesY[offset + c + rowIdx * 8];
            }
            shiftSlots(false);
            rowIdx++;
         }
         // The trailing byte overrides the 0 that resetLevel put in counterBl for this state.
         counterBl = bytesY[offset + 80];
      } else {
         // The first and third bytes are scaled by 100, so a record starting 50, 0, 1 reproduces
         // the default call above.
         setCursor(bytesY[offset] * 100, bytesY[offset + 1], bytesY[offset + 2] * 100);
         byteC = bytesY[offset + 3];
         byteD = bytesY[offset + 4];
         byteF = bytesY[offset + 5];
         bottomBound = bytesY[offset + 6];
         attackPower = bytesY[offset + 7];
         byteI = bytesY[offset + 8];
         byteJ = bytesY[offset + 9];
         padCount = bytesY[offset + 10];
         byteKa = (byte)(bytesY[offset + 11] + 5);
         // States 3 and 4 leave countdown2 as it was; resetLevel does not clear it either.
         if (state == 0 || state == 5) {
            countdown2 = bytesY[offset + 12] * 10;
         }
      }
      // byteE starts equal to byteC each stage.
      byteE = byteC;
      // State 2 gets its board straight from the record. The other states build it from one
      // advanceSpawn plus padCount further shiftSlots/advanceSpawn pairs, so padCount 3 inserts
      // three extra rows.
      if (state != 2) {
         rollWaitMin();
         rollWaitMax();
         advanceSpawn();
         for (int i = 0; i < padCount; i++) {
            shiftSlots(false);
            advanceSpawn();
         }
         if (state == 5) {
            fillNextKinds();
         }
      }
      // State 1 looks for matches right after loading, before the first frame.
      if (state == 1) {
            checkForMatches();
      }
   }

   private static void updateFrame() {
      // clock always advances; bestScore2 advances only while battleOver is false.
      clock += frameDelta;
      if (!battleOver) {
         bestScore2 += frameDelta;
      }
      // cursorDelay counts down by frameDelta and is clamped at 0. A cursor move happens only once
      // it reaches 0 and input is not blocked.
      cursorDelay -= frameDelta;
      if (cursorDelay <= 0) {
         cursorDelay = 0;
      }
      // move the cursor while a direction key is held
      if (isKeyDown(262144)) {
         // The else-if chain lets only the first held key in this order act each frame: the four
         // straight moves first, then the four diagonal ones. A move needs cursorDelay at 0 and
         // blockInput false.
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(0, -1);
         }
         // keyRepeating records that a direction is held even when the move itself was suppressed.
         keyRepeating = true;
      } else if (isKeyDown(262148)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(0, 1);
         }
         keyRepeating = true;
      } else if (isKeyDown(262152)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(-1, 0);
         }
         keyRepeating = true;
      } else if (isKeyDown(262156)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(1, 0);
         }
         keyRepeating = true;
      } else if (isKeyDown(131090)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(1, -1);
         }
         keyRepeating = true;
      } else if (isKeyDown(131094)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(1, 1);
         }
         keyRepeating = true;
      } else if (isKeyDown(131088)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(-1, -1);
         }
         keyRepeating = true;
      } else if (isKeyDown(131092)) {
         if (cursorDelay == 0 && !blockInput) {
            moveGridCursor(-1, 1);
         }
         keyRepeating = true;
      } else {
         // keyRepeating is cleared only when no listed key is held.
         keyRepeating = false;
      }
      // timeLeft starts at 120000 from resetLevel; with frameDelta 50 it runs out after 2400
      // frames. The clamp keeps it at 0, so every later frame repeats this block and sets gameMode
      // 2 with waitTimer 2500 again.
      if (state == 4) {
         timeLeft -= frameDelta;
         if (timeLeft <= 0) {
            gameMode = 2;
            waitTimer = 2500;
            flagZZ = true;
            timeLeft = 0;
         }
      }
      // bonusTimer3 counts down and stops at 0, never going negative.
      bonusTimer3 -= frameDelta;
      if (bonusTimer3 < 0) {
         bonusTimer3 = 0;
      }
      // Board steps wait while comboWindow or attackCount is nonzero. When they run, sliding comes
      // first, then dropping and edge pushing, which both need flagAjj and fallPending false, then
      // advanceTick.
      if (comboWindow == 0 && attackCount == 0) {
         slideCellsForward();
         slideCellsBackward();
         if (!flagAjj && !fallPending && flagAii) {
            dropCellsDown();
         }
         if (!flagAjj && !fallPending && flagAhh) {
            pushRowEdge();
         }
         advanceTick();
         if (state == 5) {
            updateRotateDelay();
         }
         // A match check runs only in states 1 and 2, only when flagAbb requests one and nothing
         // is falling or pending. Clearing flagAbb makes each request run once.
         if (!advancePending && flagAbb && !flagAjj && !fallPending && (state == 1 || state == 2)) {
            checkForMatches();
            flagAbb = false;
         }
         // bytesQ holds one mark per column (8 columns, col = idx % 8) and is rebuilt from scratch
         // each step.
         for (int idx = 0; idx < 8; idx++) {
            bytesQ[idx] = 0;
         }
         // mark columns whose cells reach the two edge rows
         if (flagAgg) {
            // With flagAgg set, the top two rows are scanned. Row 0 cells (0 to 7) mark their
            // column 3, and row 1 cells (8 to 15) mark 2 only if the column is still 0. Scanning
            // row 0 first keeps a 3 from being lowered. Cells holding -1 are empty, as resetLevel
            // sets them.
            for (int idx = 0; idx < 16; idx++) {
               if (bytesN[idx] > -1) {
                  int col = idx % 8;
                  if (idx < 8) {
                     bytesQ[col] = 3;
                  } else if (idx < 16 && bytesQ[col] == 0) {
                     bytesQ[col] = 2;
                  }
               }
            }
         } else {
            // Otherwise the bottom rows are scanned from the end. Row 9 (72 to 79) marks 3 before
            // row 8 (64 to 71) can mark 2. Example: occupied cells 77 and 69 both fall in column
            // 5, which ends as 3.
            for (int idx = 79; idx >= 63; idx--) {
               if (bytesN[idx] > -1) {
                  int col = idx % 8;
                  if (idx > 71) {
                     bytesQ[col] = 3;
                  } else if (idx > 63 && bytesQ[col] == 0) {
                     bytesQ[col] = 2;
                  }
               }
            }
         }
         // The screen request fires once per round. flagJJ latches it until resetLevel clears it.
         if ((state == 0 || state == 1 || state == 5) && gameMode == 1 && countdown2 <= 5 && !flagJJ) {
            requestScreen(11, -1);
            flagJJ = true;
         }
      }
      // dropRequested is cleared every frame, including frames that skip the board steps, so a
      // request lasts at most one frame.
      dropRequested = false;
   }

   private static void initDefaults() {
      counterAF = 0;
      // sineTable is built from buildWaveTable(14, true).
      sineTable = buildWaveTable(14, true);
      cursorSlots = new int[5];
      // These three values chain: 69, then 69 + 23 = 92, then 92 + 16 = 108.
      counterBT = 69;
      counterBU = counterBT + 23;
      baseRow = counterBU + 16;
      bytesM = new byte[3];
      for (int idx = 0; idx < 3; idx++) {
         bytesM[idx] = 0;
      }
      counterCd = 96;
      counterCe = 48;
      flagLL = false;
      bonusActive = false;
      // The board size is set before updateViewport, which runs right after it.
      boardWidth = 364;
      boardHeight = 320;
      updateViewport();
      byteU = 0;
      accuracyPercent = 0;
      counterBl = -1;
      collected = 0;
      flagAnn = false;
      flagAoo = false;
      fireMode = true;
      allowFire = false;
      flagII = false;
      counterCa = -1;
      // Level data is dropped here, so enterScreen must load bytesY, intsU, costs and animData
      // before anything reads them.
      bytesY = null;
      intsU = null;
      costs = null;
      animData = null;
      flagQQ = false;
   }

   private static void enterScreen() {
      flagWW = false;
      stopSound();
      dirty2 = true;
      // gameData is written at index 801, so it must already hold at least 802 entries.
      gameData[801] = 1;
      resetInput();
      // animData and itemCounts are set up for every state; leaveScreen frees both for every
      // state.
      animData = loadInts(0, 3564, 84, null);
      itemCounts = new int[6];
      loadFrames(11);
      byteG3 = 0;
      counterAD = 0;
      flagII = false;
      if (state == -1) {
         byteS = 0;
         byteP = 0;
         byteR = 0;
         clearBoard();
         loadFrames(7);
         loadStrings(4);
         loadSound(2);
         loadSound(3);
         intsU = loadInts(0, 2604, 960, null);
         bytesZ = loadBytes(0, 3960, 224, null);
         layoutLevels(autoAdvance);
         cameraTargetX = cameraOriginX();
         cameraTargetY = cameraOriginY();
         // cell centre in 8.8 fixed point
         counterBj = intsU[byteY * 5 + 3] * 52 + 26 << 8;
         counterBk = intsU[byteY * 5 + 4] * 40 + 20 << 8;
         waitTimer = 0;
         flagAqq = false;
         flagApp = true;
         showOnceMessage(52, -1);
         // The extra message is shown once, because allowFire is cleared first.
         if (allowFire) {
            allowFire = false;
            showOnceMessage(61, -1);
         }
      } else if (state == -2) {
         loadFrames(10);
         loadFrames(8);
         loadFrames(12);
         loadFrames(11);
         loadStrings(5);
         loadSound(1);
         selectedBonus = 0;
         byteX = 0;
         int idx = 0;
         counterBg = 6;
         setupBonusState();
         showOnceMessage(53, -1);
      } else if (state == -3) {
         // fireMode starts true in initDefaults, so only the first entry into this screen resets
         // selectedBonus.
         if (fireMode) {
            selectedBonus = 0;
            fireMode = false;
         }
         costs = loadInts(0, 3648, 136, null);
         loadFrames(10);
         loadFrames(11);
         loadFrames(9);
         loadStrings(6);
         waitTimer = 0;
         setupBossState();
         showOnceMessage(54, -1);
      } else if (state == -4) {
         clearBoard();
         bossLevel = unlockFlags[48];
         loadFrames(13);
         loadFrames(10);
         loadSound(3);
         loadSound(1);
         loadStrings(7);
         loadFrames(11);
         loadFrames(9);
         loadStrings(6);
         costs = loadInts(0, 3648, 136, null);
         enemyTimers = new int[10];
         enemyDirs = new int[10];
         enemyKind = new byte[10];
         counterBN = 32768;
         byteS4 = 0;
         waitTimer = 0;
         // With state -4 the index 59 - state - 3 is 60; states -5 and -6 read slots 61 and 62 the
         // same way. counterBO grows by costs[21] per unit of that slot, and counterBP starts
         // equal to it.
         counterBO = costs[20] + costs[21] * unlockFlags[59 - state - 3];
         counterBP = counterBO;
         bossState = 1;
         resetLevel();
         showOnceMessage(62, -1);
      } else if (state == -5) {
         clearBoard();
         bossLevel = unlockFlags[48];
         loadFrames(12);
         loadFrames(10);
         loadSound(3);
         loadSound(1);
         loadStrings(7);
         loadFrames(9);
         loadStrings(6);
         costs = loadInts(0, 3648, 136, null);
         sequence = new byte[3];
         counterBN = 0;
         waitTimer = 0;
         // The length grows with the unlock slot but is capped at costs[27]. It must not come out
         // 0, since the modulo below divides by it.
         byteU3 = (byte)(costs[25] + costs[26] * unlockFlags[59 - state - 3]);
         if (byteU3 > costs[27]) {
            byteU3 = (byte)costs[27];
         }
         // The three entries are drawn independently from 0 to byteU3 - 1, so repeats are allowed
         // here.
         for (int idx = 0; idx < 3; idx++) {
            sequence[idx] = (byte)(nextRandom() % byteU3);
         }
         bossState = 1;
         resetLevel();
         showOnceMessage(63, -1);
      } else if (state == -6) {
         bossLevel = unlockFlags[48];
         clearBoard();
         waitTimer = -1600;
         loadFrames(12);
         loadFrames(10);
         loadSound(3);
         loadSound(1);
         loadStrings(7);
         loadFrames(9);
         loadStrings(6);
         costs = loadInts(0, 3648, 136, null);
         counterBN = 0;
         waitTimer = 0;
         counterBR = -1;
         byteU3 = (byte)(costs[31] + costs[32] * unlockFlags[59 - state - 3]);
         if (byteU3 > costs[33]) {
            byteU3 = (byte)costs[33];
         }
         // counterBQ shrinks as the unlock slot grows and is floored at costs[30].
         counterBQ = costs[28] - costs[29] * unlockFlags[59 - state - 3];
         if (counterBQ < costs[30]) {
            counterBQ = costs[30];
         }
         // The sequence length is the byteU3 value computed above, capped at costs[33].
         sequence = new byte[byteU3];
         // random sequence without two equal neighbours
         for (int idx = 0; idx < byteU3; idx++) {
            byte pick;
            // A pick equal to the previous entry is redrawn, so after a 2 the next entry is one of
            // 0, 1 or 3. Entry 0 is never redrawn.
            do {
               pick = (byte)(nextRandom() % 4);
            } while (idx > 0 && pick == sequence[idx - 1]);
            sequence[idx] = pick;
         }
         bossState = 1;
         flagAll = false;
         // resetLevel sets waitTimer to -1600 for this state, replacing the 0 set above.
         resetLevel();
         showOnceMessage(64, -1);
      } else {
         // Palette and frame set depend on byteCc 0 to 3, and only when battleOver is set; any
         // other byteCc loads neither.
         if (battleOver) {
            if (byteCc == 0) {
               counterCb = 122;
               backgroundColor = 22161;
               loadFrames(2);
            } else if (byteCc == 1) {
               counterCb = 123;
               backgroundColor = 5954037;
               loadFrames(3);
            } else if (byteCc == 2) {
               counterCb = 124;
               backgroundColor = 36810;
               loadFrames(4);
            } else if (byteCc == 3) {
               counterCb = 125;
               backgroundColor = 4794459;
               loadFrames(5);
            }
         }
         loadStrings(3);
         loadFrames(6);
         loadFrames(13);
         buildLevelTitle();
         loadSound(1);
         // Per-cell arrays have 80 entries (10 rows of 8), per-column arrays 8 and enemy arrays
         // 12. Only this branch allocates them, and updateFrame and resetLevel need them.
         bytesN = new byte[80];
         bytesO = new byte[80];
         aiTable = new byte[80];
         bytesS = new byte[80];
         bytesU = new byte[80];
         bytesR = new byte[80];
         animTable = new byte[80];
         bytesV = new byte[80];
         bytesW = new byte[8];
         bytesX = new byte[8];
         bytesQ = new byte[8];
         intsQ = new int[80];
         intsR = new int[80];
         intsS = new int[80];
         intsT = new int[80];
         enemyHp = new int[12];
         enemyState = new int[12];
         enemyX = new int[12];
         enemyY = new int[12];
         flagWW = false;
         // Each board stage loads its own slice of level data; the lengths fix how many records
         // loadStage can index.
         switch(state) {
            case 0:
               showOnceMessage(55, 46);
               bytesY = loadBytes(0, 0, 260, null);
               break;
            case 1:
               // The state 1 message is skipped only when battleOver is set and byteY is 47.
               if (!battleOver || byteY != 47) {
                  showOnceMessage(56, 47);
               }
               bytesY = loadBytes(0, 260, 210, null);
               break;
            case 2:
               showOnceMessage(57, 48);
               bytesY = loadBytes(0, 470, 1620, null);
               break;
            case 3:
               showOnceMessage(59, 49);
               bytesY = loadBytes(0, 2090, 12, null);
               break;
            case 4:
               showOnceMessage(60, 50);
               bytesY = loadBytes(0, 2102, 12, null);
               break;
            case 5:
               showOnceMessage(58, 51);
               bytesY = loadBytes(0, 2114, 260, null);
               break;
            default:
               break;
         }
         byteK = new byte[9];
         // An entry that finds flagEE false keeps baseScore; flagEE is then set, so a later entry
         // that finds it still set zeroes baseScore.
         if (flagEE) {
            baseScore = 0;
         }
         flagEE = true;
         resetLevel();
      }
   }

   /**
    * Branches on state exactly as enterScreen does, so it must run before state changes to release
    * what entry loaded.
    */
   private static void leaveScreen() {
      itemCounts = null;
      animData = null;
      unloadFrames(11);
      if (state == -1) {
         unloadFrames(7);
         clearStrings(4);
         releaseSound(2);
         releaseSound(3);
         intsU = null;
         bytesZ = null;
      } else if (state == -2) {
         unloadFrames(10);
         unloadFrames(8);
         unloadFrames(12);
         unloadFrames(11);
         clearStrings(5);
         releaseSound(1);
      } else if (state == -3) {
         unloadFrames(10);
         unloadFrames(11);
         unloadFrames(9);
         clearStrings(6);
         costs = null;
      } else if (state == -4) {
         enemyTimers = null;
         enemyDirs = null;
         enemyKind = null;
         costs = null;
         unloadFrames(13);
         unloadFrames(11);
         unloadFrames(9);
         clearStrings(6);
         unloadFrames(10);
         releaseSound(3);
         releaseSound(1);
         clearStrings(7);
      } else if (state == -5) {
         costs = null;
         sequence = null;
         unloadFrames(9);
         clearStrings(6);
         unloadFrames(12);
         unloadFrames(10);
         releaseSound(3);
         releaseSound(1);
         clearStrings(7);
      } else if (state == -6) {
         unloadFrames(9);
         clearStrings(6);
         unloadFrames(12);
         unloadFrames(10);
         releaseSound(3);
         releaseSound(1);
         clearStrings(7);
         costs = null;
         sequence = null;
      } else {
         clearStrings(3);
         unloadFrames(6);
         unloadFrames(13);
         releaseSound(1);
         if (byteCc == 0) {
            unloadFrames(2);
         } else if (byteCc == 1) {
            unloadFrames(3);
         } else if (byteCc == 2) {
            unloadFrames(4);
         } else if (byteCc == 3) {
            unloadFrames(5);
         }
         hintText = null;
         bytesN = null;
         bytesO = null;
         aiTable = null;
         bytesS = null;
         bytesU = null;
         bytesR = null;
         animTable = null;
         bytesV = null;
         bytesW = null;
         bytesX = null;
         bytesQ = null;
         intsQ = null;
         intsR = null;
         intsS = null;
         intsT = null;
         enemyHp = null;
         enemyState = null;
         enemyX = null;
         enemyY = null;
         byteK = null;
         bytesY = null;
      }
   }

   private static void resetLevel() {
      // flagII switches to board state 1 before anything else, so the resets below and loadStage
      // use state 1's 10-byte record layout.
      if (flagII) {
         flagII = false;
         state = 1;
         setCursor(5000, 0, 100);
      }
      // flagAnn ends true only when state is not 2, state is above -3, and battleOver is set.
      flagAnn = true;
      if (state == 2 || state <= -3 || !battleOver) {
         flagAnn = false;
      }
      keyRepeating = false;
      flagSS = false;
      // State 2 starts counterBl at 0, but loadStage then replaces it with byte 80 of the record.
      if (state == 2) {
         counterBl = 0;
      } else {
         counterBl = -1;
      }
      buttonRow = 0;
      comboTimer = 0;
      flagJJ = false;
      flagAoo = false;
      exitRequested2 = false;
      bonusWon = 0;
      actionPhase = 0;
      blockInput = false;
      flagAgg = true;
      flagVV = false;
      // Each round's bestScore starts from the baseScore that enterScreen kept or zeroed.
      bestScore = baseScore;
      bonusTimer3 = 0;
      byteH3 = 0;
      collected = 0;
      bonusCount2 = 0;
      clock = 0;
      flagZZ = false;
      flagAbb = false;
      dropRequested = false;
      flagAaa = false;
      cursorDelay = 0;
      advancePending = false;
      byteI3 = 0;
      byteK3 = 0;
      advanceRequested = false;
      counterBD = 0;
      comboWindow = 0;
      attackCount = 0;
      fallPending = false;
      bonusTimeLeft = 0;
      // Only the timed state 4 gets the 120000 countdown that updateFrame drains.
      if (state == 4) {
         timeLeft = 120000;
      }
      flagAhh = false;
      flagAii = false;
      counterBK = 0;
      byteQ3 = 0;
      byteR3 = -1;
      gameMode = 0;
      // counterBJ and waitTimer both start at 1600, except that state -6 starts its wait at -1600.
      counterBJ = 1600;
      waitTimer = 1600;
      if (state == -6) {
         waitTimer = -1600;
      }
      byteN3 = 4;
      byteO3 = 9;
      flagHH = false;
      exitRequested2 = false;
      dirty2 = true;
      // the boss stages have no board to fill
      if (state == -4 || state == -5 || state == -6) {
         return;
      }
      randomizeCardTypes();
      clearBoard();
      // Every cell becomes -1, which the row scans in updateFrame treat as empty, and every
      // animation slot becomes 0.
      for (int idx = 0; idx < 80; idx++) {
         bytesN[idx] = -1;
         animTable[idx] = 0;
      }
      for (int idx = 0; idx < 12; idx++) {
         enemyState[idx] = 0;
      }
      for (int idx = 0; idx < 8; idx++) {
         bytesQ[idx] = 0;
      }
      // loadStage runs last because it fills the board that was just emptied above.
      loadStage();
   }
}
