/*
 * Holds the game's shared state in static fields, along with the routines that set up a level,
 * save and restore it, run the gem queue and the moving gems, draw dialogs and age small screen
 * popups. A level starts when startLevel or startNewGame copies a 66-cell board (6 columns by 11
 * rows, index row * 6 + col) from loadIntChunk. It then rerolls the cells holding 1, resets actors
 * and marks, and fills the five-slot queue. Gems leave the queue front through launchFirstGem into
 * fallingGems, and queueNewGem refills the back while gemsLeft is positive. saveGame and loadGame
 * write and read one record in a fixed field order, and a successful save continues into
 * startGame(true) through resumeSaved. Popups live in a ten-entry ring that the spawn methods
 * throttle by frameCounter and that updatePopups draws and ages.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Static, yet the constructor stores into it through this.app, so each new GameScreen replaces
     * the MIDlet held here.
     */
    public static MainMidlet app;
    public static GameScreen instance;
    /**
     * Created by the constructor but not started there.
     */
    public static Thread gameThread;
    public static Graphics graphics;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Current phase, changed through setPhase and written into the save record.
     */
    public static int screenState;
    public static int frameCounter;
    public static boolean paused = false;
    public static boolean needsRedraw;
    public static boolean loadingGame;
    public static boolean resumed;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOutput;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream dataStream;
    /**
     * Record name shared by saveGame, loadGame, discardSave and hasSavedGame, so all four act on
     * one stored record.
     */
    private static final String SAVE_NAME = "DrabeRelGameState";
    public static boolean hasFocus;
    public static int[] keyQueue = new int[20];
    /**
     * Indexed by stackPointer; spawnTopPopup reads the current entry to narrow the positions it
     * may pick.
     */
    public static int[] menuStack = new int[5];
    public static boolean inputPending;
    public static boolean dirty2;
    public static int combo3;
    public static int comboStreak;
    public static int fadeAlpha;
    public static boolean paintRequested = false;
    public static boolean menuShown;
    public static int levelIntroTime;
    public static boolean bigScoreSoundOn;
    public static int stackPointer;
    public static int scrollRow;
    public static int maxScroll;
    public static String lastTitle;
    public static String hintText;
    public static byte[] dataBuffer2 = new byte[32183];
    /**
     * Entry 3 holds the highest level reached, kept up to date by updateBestLevel.
     */
    public static byte[] settings;
    public static short[] indexTable;
    public static int[] scoreValues;
    public static int[] dataOffsets;
    public static int hintCount2;
    public static int pointerX;
    public static int bestScore2;
    public static int elapsed;
    public static int frameTime;
    public static int shadowColor;
    /**
     * 66 cells, 6 columns by 11 rows, indexed row * 6 + col; computeColumnTops treats 0 as empty.
     */
    public static int[] board;
    public static Actor[] actors;
    public static boolean[] cellMarks;
    public static int minType;
    public static int[] excludedTypes;
    public static int maxType;
    public static int actorVx;
    public static int scoreSlot;
    public static int actorH;
    public static int actorHp;
    public static int cellCount;
    public static int bubbleHead;
    public static int bubbleCount;
    public static int buttonSize;
    public static int animFrame;
    public static int boxX;
    public static int boxY;
    public static int boxY2;
    public static int boxWidth;
    public static int boxHeight;
    public static int txtX;
    public static int txtY;
    public static int boxFont;
    public static int stateStartTime;
    /**
     * Launched gems packed into the first fallingCount slots; addFallingGem appends and
     * removeMarkedGems compacts.
     */
    public static EventHandler[] fallingGems;
    public static short fallingCount;
    /**
     * popFirstGem hands out this very object, not a copy, when the queue is empty.
     */
    public static EventHandler emptyQueueGem;
    /**
     * Up to five waiting gems in the first queueCount slots, front at index 0; the slot objects
     * are reused and filled by copyGem.
     */
    public static EventHandler[] queue;
    public static short queueCount;
    public static boolean specialSoundOn;
    public static boolean scoreSoundOn;
    public static boolean clickSoundOn;
    public static boolean decaySoundOn;
    public static boolean levelClearEntered;
    public static boolean gameOverEntered;
    public static boolean queueActive;
    public static int dropStart;
    public static boolean boardChanged;
    /**
     * Per column, the row of the topmost occupied cell, or 11 when the column is empty; rebuilt by
     * computeColumnTops.
     */
    public static int[] columnTops;
    /**
     * Idle limit for isIdleTimeout, taken from the level header or overridden, and saved with the
     * game.
     */
    public static int dropInterval;
    public static byte currentLevel;
    public static boolean autoDrop;
    public static int levelIntroFrame;
    /**
     * Lane for launches; gemBaseX maps it to 254 + cursorColumn * 24.
     */
    public static byte cursorColumn;
    public static int score;
    public static int chainCount;
    public static int comboCount;
    /**
     * queueNewGem refuses to add gems when this is 0 or below.
     */
    public static short gemsLeft;
    public static short gemsLeftStart;
    public static int spawnCounter;
    public static int[] crcTable;
    public static int crc;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static boolean initialized = false;
    /**
     * Ring of ten popups; popupHead is the newest slot and popupCount how many slots are counted.
     */
    public static Effect[] effects;
    public static int popupCount;
    public static byte popupHead;
    /**
     * frameCounter value when the last popup was spawned, used by both spawn methods to throttle.
     */
    public static int lastPopupTime;
    public static int popupStepTime;
    /**
     * Base throttle window, set to 20000 by startNewGame, startLevel and loadGame.
     */
    public static int popupInterval;

    // <editor-fold defaultstate="collapsed" desc="Game flow">
    private static void startNewGame() {
        // The board here comes from fixed loadIntChunk arguments, and the header from dataOffsets
        // 71 to 73, the highest offset entries this class reads.
        int[] boardRecord = loadIntChunk(0, 2376, 264, null);
        // Only the first 66 values are copied, one per board cell.
        for (int i = 0; i < 66; ++i) {
            board[i] = boardRecord[i];
        }
        int[] levelHeader = loadIntChunk(dataOffsets[71], dataOffsets[72],
                dataOffsets[73], null);
        // Header entry 0 becomes both gemsLeft and gemsLeftStart, and entry 1 becomes
        // dropInterval.
        gemsLeft = (short) levelHeader[0];
        gemsLeftStart = gemsLeft;
        dropInterval = levelHeader[1];
        computeColumnTops();
        minType = 4;
        maxType = currentLevel < 3 ? 11 : 13;
        // Fresh actors with state 0 and column and row -1, plus cleared cellMarks and an empty
        // excludedTypes; startLevel and loadGame repeat the same reset.
        actors = new Actor[33];
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Actor();
            actors[i].state = 0;
            actors[i].column = -1;
            actors[i].row = -1;
        }
        cellCount = -1;
        cellMarks = new boolean[66];
        for (int i = 0; i < cellMarks.length; ++i) {
            cellMarks[i] = false;
        }
        excludedTypes = new int[0];
        clearFillStack();
        // Each cell holding 1 gets randomInRange(4, 11), or up to 13 from level 3, redrawn while
        // countFloodCells at that cell reports 3 or more. The fill stack is cleared before each
        // count and after the last one.
        for (int row = 0; row <= 10; ++row) {
            for (int col = 0; col <= 5; ++col) {
                if (board[row * 6 + col] == 1) {
                    do {
                        clearFillStack();
                        board[row * 6 + col] = randomInRange(4, currentLevel < 3 ? 11 : 13);
                    } while (countFloodCells(col, row) >= 3);
                    clearFillStack();
                }
            }
        }
        autoDrop = false;
        clearQueue();
        clearFallingGems();
        // proto is one scratch gem reused five times; enqueueGem copies it, so resetting it on
        // each pass leaves the queued gems alone.
        EventHandler proto = newGem();
        for (int i = 0; i < 5; ++i) {
            resetGem(proto);
            // 1448720 is 398 * 3640, and 398 is what gemBaseX returns for cursorColumn 6;
            // isQueueAligned divides x by the same 3640.
            proto.x = 1448720;
            // Slot i sits at y = (75 + i * 24) * 1985: slot 0 at 148875, slot 4 at 339435, the
            // same y queueNewGem uses for a new back gem.
            proto.y = (75 + i * 24) * 1985;
            // Types come out as 2, 2, 2, random, 2: i from 0 to 2 takes the first branch, i 3 is
            // odd and random, i 4 is even.
            if (i < 3) {
                proto.type = 2;
            } else if (i % 2 == 0) {
                proto.type = 2;
            } else {
                proto.type = randomGemType();
            }
            enqueueGem(proto);
        }
        // Sets queueActive directly, without restarting dropStart as markBoardChanged does.
        queueActive = true;
        bubbleHead = 0;
        bubbleCount = 0;
        popupInterval = 20000;
        needsRedraw = true;
    }

    /**
     * Sets up the level in currentLevel, first advancing it when countCheckpoint is true, and ends
     * by recording the best level and saving, which continues into startGame(true) on success. The
     * intro timer and the chain and combo counters restart on every path.
     */
    private static void startLevel(boolean countCheckpoint) {
        levelIntroFrame = 0;
        levelIntroTime = frameTime;
        chainCount = 0;
        comboCount = 0;
        if (countCheckpoint) {
            ++currentLevel;
        }
        // Levels below 9 read their own board and header through dataOffsets, three entries each:
        // the board at 14 + (level - 1) * 3, the header at 14 + (level + 9) * 3. Level 2 uses
        // entries 17 to 19 and 47 to 49; level 8 uses 35 to 37 and 65 to 67.
        if (currentLevel < 9) {
            int[] boardRecord = loadIntChunk(
                    dataOffsets[14 + (currentLevel - 1) * 3],
                    dataOffsets[14 + ((currentLevel - 1) * 3 + 1)],
                    dataOffsets[14 + ((currentLevel - 1) * 3 + 2)], null);
            for (int i = 0; i < 66; ++i) {
                board[i] = boardRecord[i];
            }
            int[] levelHeader = loadIntChunk(
                    dataOffsets[14 + (10 + currentLevel - 1) * 3],
                    dataOffsets[14 + ((10 + currentLevel - 1) * 3 + 1)],
                    dataOffsets[14 + ((10 + currentLevel - 1) * 3 + 2)],
                    null);
            gemsLeft = (short) levelHeader[0];
            gemsLeftStart = gemsLeft;
            dropInterval = levelHeader[1];
        } else if (isBonusLevel()) {
            startNewGame();
            markBoardChanged();
            updateBestLevel();
            saveGame();
            return;
        } else {
            // Other levels from 9 on share one board and header (dataOffsets 68 to 70), but
            // gemsLeft grows by 5 a level: 160 at level 9, 170 at level 11.
            int[] boardRecord = loadIntChunk(0, 2112, 264, null);
            for (int i = 0; i < 66; ++i) {
                board[i] = boardRecord[i];
            }
            int[] levelHeader = loadIntChunk(dataOffsets[68], dataOffsets[69],
                    dataOffsets[70], null);
            gemsLeft = (short) (150 + (currentLevel - 7) * 5);
            gemsLeftStart = gemsLeft;
            dropInterval = levelHeader[1];
            // dropInterval is the idle limit that isIdleTimeout compares with frameTime - dropStart.
            // These levels override the value from the header.
            if (currentLevel == 9) {
                dropInterval = 2000;
            } else if (currentLevel == 10 || currentLevel == 11) {
                dropInterval = 1750;
            }
        }
        computeColumnTops();
        minType = 4;
        maxType = currentLevel < 3 ? 11 : 13;
        actors = new Actor[33];
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Actor();
            actors[i].state = 0;
            actors[i].column = -1;
            actors[i].row = -1;
        }
        cellCount = -1;
        cellMarks = new boolean[66];
        for (int i = 0; i < cellMarks.length; ++i) {
            cellMarks[i] = false;
        }
        excludedTypes = new int[0];
        clearFillStack();
        for (int row = 0; row <= 10; ++row) {
            for (int col = 0; col <= 5; ++col) {
                if (board[row * 6 + col] == 1) {
                    do {
                        clearFillStack();
                        board[row * 6 + col] = randomInRange(4, currentLevel < 3 ? 11 : 13);
                    } while (countFloodCells(col, row) >= 3);
                    clearFillStack();
                }
            }
        }
        // From level 9, after the rerolls, each of the six columns goes to clearColumns with a
        // value from randomInRange(0, 8).
        if (currentLevel >= 9) {
            for (int column = 0; column <= 5; ++column) {
                clearColumns(column, randomInRange(0, 8));
            }
        }
        autoDrop = false;
        clearQueue();
        clearFallingGems();
        EventHandler proto = newGem();
        for (int i = 0; i < 5; ++i) {
            resetGem(proto);
            proto.x = 1448720;
            proto.y = (75 + i * 24) * 1985;
            // Unlike startNewGame, all five opening gems take random types.
            proto.type = randomGemType();
            enqueueGem(proto);
        }
        markBoardChanged();
        bubbleHead = 0;
        bubbleCount = 0;
        popupInterval = 20000;
        // updateBestLevel runs before saveGame and writes options itself, so a new best is stored
        // even when the game save fails.
        updateBestLevel();
        saveGame();
        needsRedraw = true;
    }

    private static void updateBestLevel() {
        // settings[3] holds the highest level reached. Level 1 never counts, and options are
        // written only when a new best is set.
        if (currentLevel > 1 && currentLevel > settings[3]) {
            settings[3] = currentLevel;
            saveOptions();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Save / load">
    private static boolean saveGame() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveOutput = new DataOutputStream(saveBuffer);
            saveOutput.writeByte(currentLevel);
            saveOutput.writeInt(score);
            for (int i = 0; i < 66; ++i) {
                saveOutput.writeInt(board[i]);
            }
            saveOutput.writeInt(scoreSlot);
            saveOutput.writeInt(screenState);
            saveOutput.writeInt(stateStartTime);
            saveOutput.writeShort(queueCount);
            // Only the first queueCount gems are stored, ten bytes each: lane, x, y and type.
            for (int i = 0; i < queueCount; ++i) {
                saveOutput.writeByte(queue[i].lane);
                saveOutput.writeInt(queue[i].x);
                saveOutput.writeInt(queue[i].y);
                saveOutput.writeByte(queue[i].type);
            }
            saveOutput.writeInt(dropInterval);
            saveOutput.writeShort(gemsLeft);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveOutput = null;
            boolean ok = saveRecord(SAVE_NAME, data);
            // A successful save goes on to resumeSaved, which sets indexTable[174] to 0 and calls
            // startGame(true).
            if (ok) {
                resumeSaved();
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores what saveGame wrote, in the same field order, and rebuilds the derived state:
     * column tops, actors, cell marks and excluded types. Returns false when no record exists or
     * parsing throws; a stored queueCount larger than queue throws inside the try and ends there
     * too.
     */
    private static boolean loadGame() {
        levelIntroFrame = 0;
        levelIntroTime = frameTime;
        chainCount = 0;
        comboCount = 0;
        // loadingGame is true only while the record is being parsed; both exits clear it.
        loadingGame = true;
        byte[] data = loadRecord(SAVE_NAME);
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(loadBuffer);
                // If a record throws partway through, every field read before the failure stays
                // overwritten, while the method still returns false with resumed off.
                currentLevel = dataStream.readByte();
                score = dataStream.readInt();
                for (int i = 0; i < 66; ++i) {
                    board[i] = dataStream.readInt();
                }
                scoreSlot = dataStream.readInt();
                screenState = dataStream.readInt();
                stateStartTime = dataStream.readInt();
                queueCount = dataStream.readShort();
                for (int i = 0; i < queueCount; ++i) {
                    // Each slot keeps its object; frame, launchTime, target and removed are reset
                    // because the record does not carry them.
                    EventHandler b = queue[i];
                    b.lane = dataStream.readByte();
                    b.x = dataStream.readInt();
                    b.y = dataStream.readInt();
                    b.type = dataStream.readByte();
                    b.frame = 0;
                    b.launchTime = 0;
                    b.target = -1;
                    b.removed = false;
                }
                queueActive = true;
                boardChanged = true;
                computeColumnTops();
                minType = 4;
                maxType = currentLevel < 3 ? 11 : 13;
                actors = new Actor[33];
                for (int i = 0; i < actors.length; ++i) {
                    actors[i] = new Actor();
                    actors[i].state = 0;
                    actors[i].column = -1;
                    actors[i].row = -1;
                }
                cellCount = -1;
                cellMarks = new boolean[66];
                for (int i = 0; i < cellMarks.length; ++i) {
                    cellMarks[i] = false;
                }
                excludedTypes = new int[0];
                // These two fields are read after the reset block, matching their place at the end
                // of the record.
                dropInterval = dataStream.readInt();
                gemsLeft = dataStream.readShort();
                // autoDrop becomes true here, while startLevel and startNewGame set it false.
                autoDrop = true;
                loadBuffer = null;
                dataStream = null;
                resumed = true;
                popupInterval = 20000;
                loadingGame = false;
                return true;
            } catch (Exception e) {
                // fall through to return false
            }
        }
        // Reached when no record exists or parsing failed.
        popupInterval = 20000;
        loadingGame = false;
        resumed = false;
        return false;
    }

    /**
     * Runs after every successful saveGame; indexTable[174] is set to 0 before startGame(true).
     */
    private static void resumeSaved() {
        indexTable[174] = 0;
        startGame(true);
    }

    /**
     * Deletes the stored record, sets indexTable[174] to 2 and calls startGame(false).
     */
    private static void discardSave() {
        deleteRecord(SAVE_NAME);
        indexTable[174] = 2;
        startGame(false);
    }

    /**
     * Reads the whole record just to test for it; any non-null data counts, even data loadGame
     * cannot parse.
     */
    private static boolean hasSavedGame() {
        byte[] data = loadRecord(SAVE_NAME);
        return data != null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Columns">
    private static void computeColumnTops() {
        // columnTops gets the row of the topmost non-empty cell, counting 0 at the top. An
        // empty column gets 11, one past the last of the 11 rows.
        for (byte col = 0; col <= 5; ++col) {
            boolean found = false;
            // Rows are scanned from the top, so the first nonzero cell wins; a column whose only
            // gem is in row 10 gets 10.
            for (byte row = 0; row <= 10; ++row) {
                if (board[row * 6 + col] != 0) {
                    columnTops[col] = row;
                    found = true;
                    break;
                }
            }
            if (!found) {
                columnTops[col] = 11;
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Bubble queue accessors">
    private static boolean isBonusLevel() {
        // True for every multiple of 5, including 0; startLevel consults it only from level 9 on,
        // but queueNewGem consults it at any level.
        boolean flag = false;
        if (currentLevel % 5 == 0) {
            flag = true;
        }
        return flag;
    }

    private static boolean isQueueAligned() {
        // Compares the front gem's slot (x / 3640) with the current lane position, 254 +
        // cursorColumn * 24.
        int slot = queue[0].x / 3640;
        int baseX = gemBaseX();
        boolean flag = false;
        if (slot == baseX) {
            flag = true;
        }
        return flag;
    }

    private static void clearQueue() {
        // Resets all five slots, not only the first queueCount.
        for (int i = 0; i < 5; ++i) {
            resetGem(queue[i]);
        }
        queueCount = 0;
    }

    private static void clearFallingGems() {
        // Only the occupied prefix is reset.
        for (int i = 0; i < fallingCount; ++i) {
            resetGem(fallingGems[i]);
        }
        fallingCount = 0;
    }

    private static boolean queueNewGem() {
        // Also fails when the queue already holds five; this method does not decrease gemsLeft
        // itself.
        if (gemsLeft <= 0) {
            return false;
        }
        EventHandler proto = newGem();
        proto.x = 1448720;
        proto.y = 339435;
        // On bonus levels an even gemsLeft forces type 11: gemsLeft 40 gives 11, 39 a random type.
        if (isBonusLevel() && gemsLeft % 2 == 0) {
            proto.type = 11;
        } else {
            proto.type = randomGemType();
        }
        return enqueueGem(proto);
    }

    private static void launchFirstGem() {
        // popFirstGem may return emptyQueueGem itself, so the launched gem is a separate copy and
        // emptyQueueGem is never changed.
        EventHandler first = popFirstGem();
        EventHandler launch = newGem();
        copyGem(first, launch);
        // The remaining gems move to the y of their new slot index, using the same formula as
        // startNewGame.
        for (int i = 0; i < queueCount; ++i) {
            queue[i].y = (75 + i * 24) * 1985;
        }
        launch.launchTime = frameTime;
        launch.lane = cursorColumn;
        // x is the lane times 3640; cursorColumn 0 gives 254 * 3640 = 924560, which isQueueAligned
        // reads back as slot 254.
        launch.x = gemBaseX() * 3640;
        // Restarting dropStart keeps isIdleTimeout false until dropInterval more frameTime units
        // pass.
        dropStart = frameTime;
        addFallingGem(launch);
    }

    /**
     * Besides flagging the queue active, restarts the idle timer; both setup paths of startLevel
     * call it.
     */
    private static void markBoardChanged() {
        queueActive = true;
        dropStart = frameTime;
    }

    /**
     * An empty queue yields emptyQueueGem itself, not a copy.
     */
    private static EventHandler popFirstGem() {
        if (queueCount <= 0) {
            return emptyQueueGem;
        }
        // The front is returned as a fresh copy, so the caller can keep it after the shift below
        // overwrites queue[0].
        EventHandler front = newGem();
        copyGem(queue[0], front);
        // Gems shift forward by value, and the freed last slot is reset; the slot objects
        // themselves never leave queue.
        for (int i = 1; i < queueCount; ++i) {
            copyGem(queue[i], queue[i - 1]);
        }
        resetGem(queue[queueCount - 1]);
        --queueCount;
        return front;
    }

    private static boolean enqueueGem(EventHandler handler) {
        // Refuses when full; the handler is copied in, so the caller may reuse it.
        if (queueCount >= 5) {
            return false;
        }
        copyGem(handler, queue[queueCount]);
        ++queueCount;
        return true;
    }

    /**
     * Swaps only type and frame; lane, x, y and the other fields stay with their slots, so the two
     * slots keep their positions. Equal indices return true with no change.
     */
    private static boolean swapGems(int indexA, int indexB) {
        if (indexA >= 5 || indexB >= 5 || indexA >= queueCount ||
                indexB >= queueCount) {
            return false;
        }
        if (indexA != indexB) {
            int tmp = queue[indexA].type;
            queue[indexA].type = queue[indexB].type;
            queue[indexB].type = tmp;
            byte s = queue[indexA].frame;
            queue[indexA].frame = queue[indexB].frame;
            queue[indexB].frame = s;
        }
        return true;
    }

    private static boolean markGemForRemoval(int index) {
        // Entries of type 0 are refused, so an empty gem cannot be marked.
        if (fallingCount <= 0 || index >= fallingCount) {
            return false;
        }
        if (fallingGems[index].type == 0) {
            return false;
        }
        fallingGems[index].removed = true;
        return true;
    }

    /**
     * Compacts in place: each marked gem is reset, later gems are copied one slot down, and i
     * steps back so the gem shifted into slot i is checked too. With three gems and slots 0 and 1
     * marked, slot 0 is cleared and the rest shift, then i revisits 0, finds the former slot 1
     * marked and shifts again, leaving one gem.
     */
    private static void removeMarkedGems() {
        for (int i = 0; i < fallingCount; ++i) {
            if (!fallingGems[i].removed) {
                continue;
            }
            resetGem(fallingGems[i]);
            for (int j = i + 1; j < fallingCount; ++j) {
                copyGem(fallingGems[j], fallingGems[j - 1]);
            }
            --fallingCount;
            --i;
        }
    }

    /**
     * Precondition: fallingCount must be below fallingGems.length, since no capacity check is made.
     */
    private static boolean addFallingGem(EventHandler handler) {
        copyGem(handler, fallingGems[fallingCount]);
        ++fallingCount;
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Random gem type">
    private static int randomGemType() {
        // spawnCounter cycles through 0..9, so only every tenth call lowers the bottom of the range
        // from 4 to 2. The top of the range rises from 11 to 13 from level 3 on.
        spawnCounter = ++spawnCounter % 10;
        int range0 = spawnCounter == 0 ? 2 : 4;
        int range1 = currentLevel < 3 ? 11 : 13;
        return randomInRange(range0, range1);
    }

    /**
     * newGem and resetGem set the same defaults and copyGem copies all ten fields; a new
     * EventHandler field must be added to all three, or moves through the queue would drop it.
     */
    private static EventHandler newGem() {
        EventHandler gem = new EventHandler();
        gem.lane = -1;
        gem.x = 0;
        gem.y = 0;
        gem.type = 0;
        gem.frame = 0;
        gem.launchTime = 0;
        gem.target = -1;
        gem.removed = false;
        gem.scale = 1;
        gem.locked = false;
        return gem;
    }

    private static void copyGem(EventHandler src, EventHandler dst) {
        dst.lane = src.lane;
        dst.x = src.x;
        dst.y = src.y;
        dst.type = src.type;
        dst.frame = src.frame;
        dst.launchTime = src.launchTime;
        dst.target = src.target;
        dst.removed = src.removed;
        dst.scale = src.scale;
        dst.locked = src.locked;
    }

    private static void resetGem(EventHandler handler) {
        handler.lane = -1;
        handler.x = 0;
        handler.y = 0;
        handler.type = 0;
        handler.frame = 0;
        handler.launchTime = 0;
        handler.target = -1;
        handler.removed = false;
        handler.scale = 1;
        handler.locked = false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Geometry helpers">
    private static int gemBaseX() {
        // Lanes are 24 apart from 254: cursorColumn 0 gives 254, 6 gives 398.
        return 254 + cursorColumn * 24;
    }

    private static boolean isIdleTimeout() {
        boolean flag = false;
        // True once dropInterval frameTime units have passed since the last launch or board change,
        // both of which set dropStart.
        if (frameTime - dropStart >= dropInterval) {
            flag = true;
        }
        return flag;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Screen and dialog">
    private static void setPhase(int phase) {
        // Redraws only on a real change. stateStartTime records the frameTime at which the current phase
        // began.
        if (phase != screenState) {
            needsRedraw = true;
        }
        // Popups are cleared and stateStartTime restarted on every call, even when the phase stays
        // the same.
        clearPopups();
        screenState = phase;
        stateStartTime = frameTime;
    }

    /**
     * Lays out the title only when it differs from the last one, so repeated calls reuse the
     * earlier layout. It then draws a gradient box with a two-tone border, a white corner mark, a
     * dark shadow, scroll arrows and the text rows from scrollRow.
     */
    private static void drawDialog(String title) {
        if (!title.equals(lastTitle)) {
            lastTitle = title;
            layoutTextBox(512, title, 250, 70, 300, 340, 4, 4, 12, true);
        }
        int bx = boxX;
        int by = boxY;
        int bw = boxWidth;
        int bh = boxHeight;
        // The gradient is clipped to the box; afterwards the clip returns to the whole 800 by 480
        // area so the border lines around the box are not cut off.
        setClipRect(bx, by, bw, bh);
        graphics.setColor(0x770000);
        fillGradientRect(bx, by, bw, bh, 0x770000, 0xCC1111, 20);
        setClipRect(0, 0, 800, 480);
        // A two-pixel yellow frame, then a one-pixel darker line over its outer edge; the side
        // lines run to bh + 2 to meet the bottom line at by + bh + 1.
        graphics.setColor(0xFFEE22);
        graphics.fillRect(bx, by, 2, bh);
        graphics.fillRect(bx + bw - 2, by, 2, bh);
        graphics.fillRect(bx, by, bw, 2);
        graphics.fillRect(bx, by + bh, bw, 2);
        graphics.setColor(0xDDC717);
        graphics.fillRect(bx, by, 1, bh + 2);
        graphics.fillRect(bx + bw - 1, by, 1, bh + 2);
        graphics.fillRect(bx, by, bw, 1);
        graphics.fillRect(bx, by + bh + 1, bw, 1);
        graphics.setColor(0xFFFFFF);
        drawVLine(bx + 1, by + 1, by + 1 + 6);
        drawHLine(bx + 1, by + 1, bx + 1 + 6);
        graphics.setColor(0x770000);
        graphics.drawRect(bx + 2, by + 2, bw - 4 - 1, bh - 4 + 1);
        // Black lines just below the bottom edge and left of the left edge form a drop shadow.
        graphics.setColor(0x000000);
        graphics.fillRect(bx - 1, by + bh + 2 + 1 - 1, bw, 1);
        graphics.fillRect(bx - 1, by + 2 + 1, 1, bh + 1 - 1);

        boolean scrollUp = false;
        // The arrows show the directions the text can still scroll: up while above 0, down while
        // below maxScroll.
        if (scrollRow > 0) {
            scrollUp = true;
        }
        boolean scrollDown = false;
        if (scrollRow < maxScroll) {
            scrollDown = true;
        }
        drawScrollArrows(scrollUp, scrollDown);

        graphics.setColor(0xFFEE22);
        shadowColor = 0;
        drawTextRows(boxFont, txtX, txtY, scrollRow);
        graphics.setColor(0xFFFFFF);
        // needsRedraw is set on every call, so a shown dialog keeps requesting repaints.
        needsRedraw = true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Pending actions">
    private static boolean hasPendingAction() {
        // True while any of the seven sound or state flags is set.
        boolean flag = false;
        if (specialSoundOn || scoreSoundOn || bigScoreSoundOn || clickSoundOn ||
                decaySoundOn || levelClearEntered || gameOverEntered) {
            flag = true;
        }
        return flag;
    }

    /**
     * Stops sound and clears six of those flags; bigScoreSoundOn is left as it is, so
     * hasPendingAction can still be true afterwards.
     */
    private static void clearPendingActions() {
        stopSound();
        specialSoundOn = false;
        scoreSoundOn = false;
        clickSoundOn = false;
        decaySoundOn = false;
        levelClearEntered = false;
        gameOverEntered = false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Popups">
    private static void spawnTopPopup() {
        // Throttle: with popupInterval at 20000, popupInterval >> 1 is 10000, so a new popup needs more
        // than 10000 to 20000 frameCounter ticks since the last one. Existing popups are still
        // drawn on every call.
        if (frameCounter - lastPopupTime <= popupInterval -
                randomInRange(0, popupInterval >> 1)) {
            updatePopups();
            return;
        }

        int x = 0;
        int y = 0;
        int sub = 0;
        // When menuStack[stackPointer] is set, only positions 2 and 3 can be picked.
        if (menuStack[stackPointer] != 0) {
            sub = 2;
        }
        if (3 < sub) {
            updatePopups();
            return;
        }
        // Positions 0 and 1 are at the top left and top right (y 12), 2 at the origin and 3 at
        // 787, 467.
        int value = randomInRange(sub, 3);
        if (value == 0) {
            x = 12;
            y = 12;
        } else if (value == 1) {
            x = 775;
            y = 12;
        } else if (value == 2) {
            x = 0;
            y = 0;
        } else if (value == 3) {
            x = 787;
            y = 467;
        }
        // The spawn time is stored before drawing, so the next call waits out a new window.
        addPopup(x, y);
        lastPopupTime = frameCounter;
        updatePopups();
    }

    private static void spawnSidePopup() {
        if (frameCounter - lastPopupTime <= popupInterval -
                randomInRange(0, popupInterval >> 1)) {
            updatePopups();
            return;
        }
        int x = 0;
        int y = 0;
        // Three bands, each with a random x from its own range and a fixed y.
        int value = randomInRange(0, 2);
        if (value == 0) {
            x = randomInRange(308, 477);
            y = 380;
        } else if (value == 1) {
            x = randomInRange(398, 536);
            y = 215;
        } else if (value == 2) {
            x = randomInRange(439, 536);
            y = 269;
        }
        addPopup(x, y);
        lastPopupTime = frameCounter;
        updatePopups();
    }

    /**
     * effects is a ring of 10 entries. popupHead points at the newest entry and the walk goes
     * backward from it, wrapping from 0 to 9. Stages 1 to 5 draw sprites 7, 6, 5, 6, 7, and stage
     * 6 ends the popup.
     */
    private static void updatePopups() {
        int layers = popupCount;
        int idx = popupHead;
        for (int i = 0; i < layers; ++i) {
            // Gaps still use up one of the layers steps, so the walk visits no more than
            // popupCount slots.
            if (effects[idx].stage == 0) {
                --idx;
                if (idx < 0) {
                    idx = 9;
                }
                continue;
            }
            if (effects[idx].stage == 6) {
                resetPopup(effects[idx]);
                // Only the newest or the oldest counted entry leaves the ring. One in between stays
                // counted as a stage 0 gap, which the walk skips.
                if (idx == popupHead) {
                    --popupCount;
                    --popupHead;
                    if (popupHead < 0) {
                        popupHead = 9;
                    }
                } else if (i == layers - 1) {
                    --popupCount;
                }
                --idx;
                if (idx < 0) {
                    idx = 9;
                }
            } else {
                int x = effects[idx].x;
                int y = effects[idx].y;
                graphics.setColor(0xFFFFFF);
                if (effects[idx].stage == 1 || effects[idx].stage == 5) {
                    drawImage(7, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (effects[idx].stage == 2 || effects[idx].stage == 4) {
                    drawImage(6, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (effects[idx].stage == 3) {
                    drawImage(5, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
                // popupStepTime is shared by all popups, so at most one popup moves on a stage per 120
                // frameCounter ticks.
                if (frameCounter - popupStepTime > 120) {
                    popupStepTime = frameCounter;
                    ++effects[idx].stage;
                }
                --idx;
                if (idx < 0) {
                    idx = 9;
                }
            }
        }
    }

    private static void addPopup(int x, int y) {
        // The head advances before the write, wrapping from 9 to 0; with ten already counted, the
        // new popup takes the oldest slot and the count stays at 10.
        popupHead = (byte) ((popupHead + 1) % 10);
        if (popupCount < 10) {
            ++popupCount;
        }
        Effect pop = newPopup();
        pop.x = x;
        pop.y = y;
        pop.stage = 1;
        // A fresh Effect replaces the slot's object rather than reusing it.
        effects[popupHead] = pop;
    }

    private static Effect newPopup() {
        Effect popup = new Effect();
        resetPopup(popup);
        return popup;
    }

    private static void resetPopup(Effect pop) {
        pop.x = 0;
        pop.y = 0;
        pop.stage = 0;
    }

    private static void clearPopups() {
        for (int i = 0; i < popupCount; ++i) {
            // Walks back from popupHead; adding 10 keeps the index non-negative, so head 1 and i 3
            // give slot 8. popupHead itself is left unchanged.
            resetPopup(effects[(popupHead - i + 10) % 10]);
        }
        popupCount = 0;
    }
    // </editor-fold>

    public GameScreen(MainMidlet app) {
        // GameCanvas(false) leaves key events unsuppressed, so the key event methods are still
        // called.
        super(false);
        this.app = app;
        instance = this;
        setFullScreenMode(true);
        // The thread would run this object's run method, but it is not started here.
        gameThread = new Thread(this);
    }

    /**
     * Leaves all static state untouched, including app, instance and gameThread.
     */
    public GameScreen() {
        super(false);
    }

}
