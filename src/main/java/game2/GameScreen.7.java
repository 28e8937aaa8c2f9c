package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {
    private static int[] imageData;
    private static int imageDataWidth;
    private static int imageDataHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[16607];
    private static int pngLength;
    private static byte[] pngWorkBuffer = new byte[16607];
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static int readPos = 0;
    private static int stepSize = 1;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Font font = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static int currentIndex = -1;
    private static Graphics screenGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tickCount;
    private static int keyState;
    private static int keyHeld;
    private static byte[] resourceData;
    private static short boardData[];
    private static int resourceCount;
    private static String strings[] = new String[212];
    private static boolean cellFilled[] = new boolean[135];
    private static boolean[] switches = new boolean[20];
    private static int frameTick = 0;
    private static Graphics g2;
    private static int keyCode;
    private static boolean alert;
    private static int menuIndex;
    private static int pieceCounts[] = new int[5];
    private static int bonusPoints;
    private static int menuOffset;
    private static int menuCount;
    private static int comboCount;
    private static int level;
    private static int nextLevel;
    private static int difficulty;
    private static int[] highScores;
    private static String[] highNames;
    private static int moveResult;
    private static int levelTimer;
    private static int levelState;
    private static int startLevel;
    private static boolean drawingNameEntry;
    private static int recordedInputs[];
    private static boolean confirmed;
    private static boolean dying;
    private static int baseScore;
    private static int scoreStep;
    private static int minScore;
    private static byte bulletType;
    private static byte conveyorType;
    private static int cooldownTimer;
    private static boolean bonusActive;
    private static byte gameMode;
    private static int bonusValue;
    private static int bonusTextIndex;
    private static int bonus2;
    private static int[] effectTypes;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static byte cursorSlot;
    private static byte crateType;
    private static byte unitStates[];
    private static byte animType;
    private static String helpText;
    private static boolean canDrop;
    private static boolean boardDirty;
    private static boolean demoMode;
    private static int frameDelta;
    private static int turnDelay;
    private static int turnSteps;
    private static int boardA;
    private static int boardB;
    private static int boardC;
    private static byte bestHit;
    private static int[] cells;
    private static byte controlScheme;
    private static boolean animating;
    private static boolean bonusReady;
    private static boolean turnBusy;
    private static boolean exploded;
    private static boolean aimMode;
    private static int actionTimer;
    private static byte stageIndex;
    private static byte armorType;
    private static int armorValue;
    private static int armorMax;
    private static int bonusPoints3;
    private static boolean scorePending;
    private static int blinkTimer;
    private static int modeTimer;
    private static int modeCounter;
    private static boolean facingLeft;
    private static byte curCol;
    private static byte columnIndex;
    private static byte gameState;
    private static int energy;
    private static int currentScore;
    private static int copperValue;
    private static byte blockCount;
    private static byte heldPiece;
    private static byte boardCells[];
    private static int[] cellX;
    private static int[] cellY;
    private static byte blockTypes[];
    private static byte blockActive[];
    private static byte pattern[];
    private static byte blockSource[];
    private static int activeIdx;
    private static int stateCursor;
    private static int itemBase;
    private static int leftButton;
    private static int noteLength;
    private static boolean isEmpty;
    private static boolean turnQueued;
    private static boolean turnHandled;
    private static int activeScreen;

    private static void drawHud() {
        drawHeader();
        if (pieceCounts[bonusPoints] != 9) {
            drawPanelFrame(1);
        }
        if (drawingNameEntry) {
            g2.setColor(0xffffff);
            if (!alert && pieceCounts[bonusPoints] != 0 && pieceCounts[bonusPoints] != 5) {
                drawText(1024, strings[comboCount], 120, 10 + getFontHeight(0) / 2, 17);
            }
            if (pieceCounts[bonusPoints] == 0) {
                drawImageFrame(0, 120, 10, 17, 0);
            }
        }
    }

    private static void clearBoards() {
        boardA = 0;
        boardB = 0;
        boardC = 0;
        bestHit = 0;
    }

    private static byte getSlotLimit(int type) {
        int limit;
        switch (type) {
            case 0:
                limit = 20;
                break;
            case 1:
                limit = 20;
                break;
            case 2:
                limit = 20;
                break;
            case 3:
                limit = 1;
                break;
            case 4:
                limit = 1;
                break;
            default:
                limit = 20;
                break;
        }
        return (byte) limit;
    }

    // Reads one of the last six unit states before the cursor, plus one.
    private static byte recentUnitState(int offset) {
        byte state;
        switch (offset) {
            case 0:
                state = unitStates[stateCursor - 6];
                break;
            case 1:
                state = unitStates[stateCursor - 5];
                break;
            case 2:
                state = unitStates[stateCursor - 4];
                break;
            case 3:
                state = unitStates[stateCursor - 3];
                break;
            case 4:
                state = unitStates[stateCursor - 2];
                break;
            default:
                state = unitStates[stateCursor - 1];
                break;
        }
        return (byte) (state + 1);
    }

    private static void resetTurn() {
        turnBusy = false;
        turnDelay = 999;
        turnQueued = false;
        turnHandled = false;
        turnSteps = 0;
    }

    /**
     * Only bgm 200 switches the current screen, and it is ignored when that screen is already
     * active. It stops the active screen before replacing it. Screen 15 then plays with 200 and
     * flag 1, while any other screen plays with flag 0. For any other bgm, the value passed is
     * looked up from recordedInputs pairs and defaults to 0 when no id matches.
     */
    private static void switchScreen(int state, int bgm) {
        int with;
        if (bgm != 200) {
            // the table holds pairs of id and mapped value
            with = 0;
            for (int j = 0; j < recordedInputs.length; j+=2) {
                if (recordedInputs[j] == state) {
                    with = recordedInputs[j+1];
                    break;
                }
            }
        } else {
            if (state == activeScreen) {
                return;
            }
            if (activeScreen > -1) {
                stopIfCurrent(activeScreen);
            }
            activeScreen = state;
            if (state==15) {
                with = bgm;
                state = activeScreen;
            } else {
                playSound(activeScreen, bgm, 0);
                return;
            }
        }

        playSound(state, with, 1);
    }

    private static void updateStageLabel() {
        String s = new StringBuffer().append("").append(stageIndex + 1).toString();
        helpText = replaceArg(strings[36], s, 1);
    }

    /**
     * Labels rise 8 units per unit of life lost, and stop updating once their life reaches 0.
     */
    private static void decayEffects() {
        for (int j = 0; j < 12; j++)
            if (effectLife[j] > 0) {
                effectLife[j] -= frameDelta;
                effectY[j] -= frameDelta << 3;
            }

    }

    private static void drawEffects(int dy, int dx) {
        for (int i = 0; i < 12; i++) {
            if (effectLife[i] > 0) {
                // Effect coordinates are fixed point with 12 fractional bits and cells are 24
                // pixels wide, so * 24 >> 12 converts them to pixels. The dx value offsets only y.
                drawNumber(effectTypes[i], 23 + (effectX[i] * 24 >> 12), dx + (effectY[i] * 24 >> 12), 17, false, false);
            }
        }
    }

    private static void setScoreParams(int base, int scoreStep, int minScore) {
        baseScore = base;
        GameScreen.scoreStep = scoreStep;
        GameScreen.minScore = minScore;
    }

    private static void updateIndicators() {
        int base = demoMode && activeIdx != -1 ? 1 : 0;
        int shifts = demoMode && activeIdx == -1 ? 1 : 0;
        if (shifts != 0) {
            boardData[468] = 35;
        } else {
            boardData[468] = 14;
        }
        boardData[491] = (short) (base != 0 ? 0 : 2);
        restart();
    }

    private static void changeMode(int idx) {
        if (activeScreen > -1) {
            stopIfCurrent(activeScreen);
            activeScreen = -1;
        }
        releaseLevel();
        activeIdx = idx;
        initLevel();
        updateButtons();
    }

    private static void resetCrate() {
        animType = 0;
        addCount(crateType, -1);
        resolveMove();
    }

    /**
     * Cycles forward through the 11 crate types to the next one whose unitStates[type + 49] is
     * positive, wrapping past 10. This is guarded by countFilledSlots, since otherwise it would
     * recurse forever.
     */
    private static void selectNextItem() {
        if (countFilledSlots() > 0) {
            crateType=  (byte) (crateType + 1);
            if (crateType > 10) {
                crateType=  0;
            }
            for (byte type = crateType; type < 11; type++) {
                if (unitStates[type + 49] > 0) {
                    crateType=  type;
                    return;
                }
            }
            crateType=  10;
            selectNextItem();
        }
    }

    /**
     * Mirror of selectNextItem, but it has no guard. If no type in the range 0 to 10 is available
     * it recurses without end, so callers must ensure one exists.
     */
    private static void selectPrevItem() {
        crateType=  (byte) (crateType - 1);
        if (crateType < 0) {
            crateType=  10;
        }
        for (byte type = crateType; type >= 0; type--) {
            if (unitStates[type + 49] > 0) {
                crateType=  type;
                return;
            }
        }
        crateType=  0;
        selectPrevItem();
    }

    /**
     * The cursor wraps on the 8 by 10 board. Each move sets a repeat delay of 100, or 300 when the
     * board is not empty, and marks the board for redraw.
     */
    private static void moveCursor(int dx, int dy) {
        curCol = (byte) (curCol + dx);
        columnIndex = (byte) (columnIndex + dy);
        if (curCol < 0) {
            curCol = 7;
        } else if (curCol >= 8) {
            curCol = 0;
        }
        if (columnIndex < 0) {
            columnIndex = 9;
        } else if (columnIndex >= 10) {
            columnIndex = 0;
        }
        if (blinkTimer == 0) {
            checkSelection();
        }
        actionTimer = 100;
        if (!isEmpty) {
            actionTimer += 200;
        }
        boardDirty = true;
    }

    /**
     * unitStates[m] is set only once per item, though types 2 to 5 may be applied again. Optional
     * sounds play first. In mode -1 at most six values are recorded into cells.
     */
    private static void placeItem(int type, int x, int y) {
        bonusValue = type + 11;
        bonusTextIndex = x;
        bonus2 = 1200;
        int m = itemBase - 23 + type;
        if (unitStates[m] == 0 || type >= 2 && type <= 5) {
            if (y > -1) {
                switch (y) {
                    case 0: // '\0'
                        switchScreen(1, -1);
                        break;

                    case 1: // '\001'
                        switchScreen(15, 200);
                        break;

                    case 2: // '\002'
                        switchScreen(18, -1);
                        break;
                }
            }
            unitStates[m] = 1;
            if (activeIdx == -1) {
                int level = bonusTextIndex;
                if (controlScheme < 6) {
                    cells[controlScheme] = level;
                    controlScheme++;
                }
                refreshUnits();
            }
        }
    }

    /**
     * The effect amount is the triangular number of count. For example, a count of 4 gives 1 + 2 +
     * 3 + 4 = 10.
     */
    private static void addBonus(int count, int x, int y) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total+=i+1;
        }
        spawnEffect(total,x,y);
    }

    /**
     * Points are type * 10 and are always added. A floating label is shown only when x is 0 or
     * more, and only when one of the 12 effect slots is free. Otherwise it is silently dropped.
     */
    private static void spawnEffect(int type, int x, int y) {
        int value = type * 10;
        bonusPoints3+=value;
        if (x > -1) {
            for (int i = 0; i < 12; i++) {
                if (effectLife[i] <= 0) {
                    effectX[i] = x;
                    effectY[i] = y;
                    effectLife[i] = 1200;
                    effectTypes[i] = value;
                    break;
                }
            }
        }
    }

    /**
     * Picks the soft-key labels for the current mode. Later rules override earlier ones: the demo
     * check, held piece, bonus and armour type 4 come last, so their labels win.
     */
    private static void updateButtons() {
        if (activeIdx == -1) {
            noteLength = 71;
            leftButton = 70;
            if (unitSide(cursorSlot) == -1) {
                leftButton = 78;
                if (unitStates[cursorSlot] > 0) {
                    leftButton = -1;
                }
            }
            if (gameMode == 2) {
                leftButton = -1;
            }
        } else if (activeIdx == -2) {
            leftButton = 72;
            noteLength = 73;
        } else if (activeIdx == -3) {
            leftButton = 74;
            noteLength = 73;
        } else if (activeIdx == -4) {
            leftButton = -1;
            noteLength = 71;
        } else if (activeIdx == -5) {
            leftButton = -1;
            noteLength = 71;
        } else if (activeIdx == -6) {
            leftButton = -1;
            noteLength = 71;
        } else {
            leftButton = 75;
            noteLength = 71;
            if (gameState == 1 && animType > 0) {
                leftButton = 76;
                noteLength = 73;
            }
            if (countFilledSlots() == 0) {
                leftButton = -1;
            }
        }
        if (!demoMode) {
            leftButton = -1;
        }
        if (activeIdx == 2) {
            if (heldPiece == -1) {
                leftButton = -1;
            } else {
                leftButton = 77;
            }
        }
        if (animating && bonusReady) {
            leftButton = 79;
        }
        if (armorType == 4) {
            leftButton = 80;
            noteLength = 81;
        }
    }

    private static void drawFrame(int x, int y) {
        int img = 0;
        int pos = 24;
        int off = 40;
        int bax = y - 5;
        int img2 = 73;
        int img3 = 74;
        if (activeIdx == 5) {
            img2 = 76;
            img3 = 77;
            bax = y - 25;
        }
        for (int i = 23; i < 168; i += 3) {
            drawImageFrame(img2, i, bax, 20, 0);
        }
        drawImageFrame(img3, 23, bax, 20, 0);
        drawImageFrame(img3, 216, bax, 24, 4);
        for (int i = 23; i < 216; i++) {
            drawImageFrame(75, i, y + 241 + 16 + 1 + 5, 36, 0);
        }
        for (int i = 0; i < 2; i++) {
            int j = 23;
            int l = y - 5;
            if (activeIdx == 5) {
                l = y - 25;
            }
            int k1 = y + 241 + 16 + 1 + 5;
            if (i == 1) {
                img = 4;
                j += 193;
                pos = 20;
                off = 36;
            }
            int k = l + 23;
            for (int l1 = k; l1 < k1 - 27; l1++) {
                drawImageFrame(70, j, l1, pos, img);
            }
            drawImageFrame(71, j, l, pos, img);
            drawImageFrame(72, j, k1, off, img);
        }
    }

    private static void drawPieces(int x, int y) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                // Each of the eight preview slots appears once the used energy exceeds (j + 1) / 9
                // of the score. For example, with a score of 900, slot 0 shows once more than 100
                // has been spent. Mode 1 instead shows a row when exploded or canDrop allows it.
                // The second pass, i == 1, runs only when both exploded and canDrop are set, and
                // it draws the alternate tile frames.
                if ((currentScore - energy > (j + 1) * (currentScore / 9) && activeIdx != 1) || (activeIdx == 1 && (exploded && i == 0 || canDrop && (currentScore - energy > (j + 1) * (currentScore / 9))))) {
                    if (activeIdx != 2) {
                        int img2 = 201;
                        if (cooldownTimer == 0) {
                            img2 = 78;
                        } else if (pattern[j] >= 6) {
                            img2 = 166 + (pattern[j] - 6);
                            if ((activeIdx == 1 && canDrop && !exploded) || i == 1) {
                                img2 += 11;
                            }
                        } else {
                            img2 += pattern[j];
                            if ((activeIdx == 1 && canDrop && !exploded) || i == 1) {
                                img2 += 6;
                            }
                        }
                        drawImageFrame(img2, 23 + 1 + j * 24, y, 20, 0);
                    }
                }
            }
            if (!exploded || !canDrop) {
                break;
            }
        }
    }

    private static void drawNextPieces(int x, int y) {
        for (int i = 0; i < 8; i++) {
            if (armorMax - armorValue > (i + 1) * (armorMax / 9)) {
                int img = 201 + blockSource[i];
                drawImageFrame(img, 23 + 1 + i * 24, y, 20, 0);
            }
        }
    }

    /**
     * Draws n as digit images anchored at the right edge and returns the x where the leftmost
     * digit ends. Anchors 20 (left) and 17 (centre) first measure the total width and move x so
     * the text starts or centres there. An extra 4-pixel gap is added after every third digit, and
     * "dark" uses a fixed 12-pixel digit width. Zero is drawn as a single digit. Negative n is not
     * handled, because n % 10 would give a negative frame.
     */
    private static int drawNumber(int n, int x, int y, int anchor, boolean lime, boolean dark) {
        int count = 0;
        int width = 0;
        byte n2 = 0;
        if (anchor == 20 || anchor == 17) {
            // This measuring pass must apply the same spacing rules as the drawing loop below, or
            // the left and centre anchors will drift.
            int n3 = n;
            if (n == 0) {
                width += 12;
            } else {
                while (n3 != 0) {
                    n2++;
                    if (n2 == 4) {
                        width += 4;
                        n2 = 0;
                    }
                    int value = n3 % 10 + 34;
                    n3 /= 10;
                    if (dark) {
                        width += 12;
                    } else {
                        width += getImageWidth(value);
                    }
                }
            }
            if (anchor == 20) {
                x += width;
            } else {
                x += width >> 1;
            }
            n2 = 0;
        }
        if (n == 0) {
            if (lime) {
                drawImageFrame(44, x, y, 24, 0);
            } else {
                drawImageFrame(34, x, y, 24, 0);
            }
            count = -12;
        } else {
            while (n != 0) {
                n2++;
                if (n2 == 4) {
                    count -= 4;
                    n2 = 0;
                }
                int value = n % 10 + 34;
                if (lime) {
                    value += 10;
                }
                drawImageFrame(value, x + count, y, 24, 0);
                n /= 10;
                if (dark) {
                    count -= 12;
                } else {
                    count -= getImageWidth(value);
                }
            }
        }
        return x + count;
    }

    /**
     * Called once per tick. When modeCounter reaches 0 the scroll direction flips and the mode
     * toggles between 0 and 1, each with its own score parameters. For example, in mode 0 with
     * copperValue 20 the score is 2000 - 20 * 10 = 1800, which clears the floor of 1700. Mode 1
     * uses a step of 0, so its score is always 5000. When modeTimer reaches 0, one random column
     * gets a special tile.
     */
    private static void tickTimer() {
        int blockIndex = -1;
        modeTimer--;
        modeCounter--;
        if (modeCounter == 0) {
            /* Next mode
             */
            facingLeft = !facingLeft;
            if (activeIdx == 1) {
                aimMode = false;
                activeIdx = 0;
                setScoreParams(2000, 10, 1700);
                currentScore = baseScore - (copperValue * scoreStep);
                if (currentScore < minScore) {
                    currentScore = minScore;
                }
                energy = currentScore;
                bonusActive = true;
            } else {
                aimMode = true;
                activeIdx = 1;
                setScoreParams(5000, 0, 100);
                currentScore = baseScore - (copperValue * scoreStep);
                if (currentScore < minScore) {
                    currentScore = minScore;
                }
                energy = currentScore;
                bonusActive = false;
            }
            rollRange();
            dropTiles();
        }
        if (modeTimer == 0) {
            // create a new tile
            blockIndex = nextRandom() % 8;
            rollDelay();
        }
        for (int i = 0; i < 8; i++) {
            if (i == blockIndex) {
                int newColor = 0;
                do {
                    // The special tile's colour is 6 or higher. About one in (conveyorType - 5)
                    // rolls gives 6 plus a bullet colour; the rest give 11 plus the roll.
                    // conveyorType must therefore be above 5, and bulletType must be positive, or
                    // the modulo throws. In mode 1 the loop rerolls any colour that would map to
                    // frame 175.
                    int color = nextRandom() % (conveyorType - 5);
                    if (color == 0) {
                        color = (nextRandom() % bulletType) + 6;
                    } else {
                        color = color + 5 + 6;
                    }
                    pattern[i] = (byte) color;
                    newColor = color;
                } while (activeIdx == 1 && newColor - 6 + 166 == 175);
            } else {
                byte below = boardCells[i + 72];
                // Ordinary tiles are biased toward neighbours. With a 20% chance a tile copies a
                // plain block sitting in the same column of the bottom row. With a further 20%
                // chance it copies the plain tile to its left. Otherwise it gets a fresh random
                // colour in the range 0 to bulletType - 1.
                byte chance = (byte) (nextRandom() % 100);
                if (below > -1 && blockTypes[below] < 6 && chance < 20) {
                    pattern[i] = blockTypes[below];
                } else if (i > 0 && pattern[i - 1] < 6 && chance >= 20 && chance < 40) {
                    pattern[i] = pattern[i - 1];
                } else {
                    pattern[i] = (byte) (nextRandom() % bulletType);
                }
            }
        }
    }

    private static void randomizeQueue() {
        for (int i = 0; i < 8; i++) {
            blockSource[i] = (byte) (nextRandom() % bulletType);
        }
    }

    /* Shift the board either direction,
     * depending on which way we're scrolling.
     * Then create a row of new tiles.
     */
    private static void shiftColumns(boolean spawn) {
        if (facingLeft) {
            for (int i = 0; i < 80; i++) {
                if (boardCells[i] > -1) {

                    if (i - 8 < 0) {
                        gameState = 2;
                        energy = 1000;
                        resetTurn();
                        if (spawn) {
                            switchScreen(9, -1);
                        }
                        return;
                    }
                    boardCells[i - 8] = boardCells[i];
                    // Positions are fixed point with 12 fractional bits, so 0x1000 is one whole
                    // cell. Here it moves the block up one row to match its new board index.
                    cellY[boardCells[i]] -= 0x1000;
                    boardCells[i] = -1;
                }
            }
        } else {
            for (int i = 79; i >= 0; i--) {
                if (boardCells[i] > -1) {
                    if (i + 8 > 79) {
                        gameState = 2;
                        energy = 1000;
                        resetTurn();
                        if (spawn) {
                            switchScreen(9, -1);
                        }
                        return;
                    }
                    boardCells[i + 8] = boardCells[i];
                    cellY[boardCells[i]] += 0x1000;
                    boardCells[i] = -1;
                }
            }
        }
        if (spawn) {
            switchScreen(4, -1);
        }
        byte n2 = 0;
        byte n3 = 0;
        // The new row is built from pattern. Entries below zero are skipped, so n3 counts only the
        // blocks actually created. Each block gets the next free slot after blockCount, and its
        // column is n2 as a fixed-point x. Upward scrolling spawns at row 9 (y 0x9000, indices 72
        // to 79); otherwise blocks spawn at row 0.
        for (byte i = blockCount; i < blockCount + 8; i++) {
            if (pattern[n2] > -1) {
                byte index = (byte) (blockCount + n3);
                blockTypes[index] = pattern[n2];
                blockActive[index] = 0;
                cellX[index] = ((byte) n2 << 12);
                if (facingLeft) {
                    cellY[index] = 0x9000;
                    boardCells[n2 + 72] = index;
                } else {
                    cellY[index] = 0;
                    boardCells[n2] = index;
                }
                n3++;
            }
            n2++;
        }
        blockCount += n3;
        // blockCount is capped at 80, but an index of blockCount plus n3 can still reach 87 during
        // the loop. The block arrays must therefore hold at least that many entries.
        if (blockCount > 80) {
            blockCount = 80;
        }
    }

    /**
     * Prompts for a name and inserts the score into a table of 10 entries. The table stores five
     * int columns and two String columns, at offsets k * 10. Lower entries shift down by one, and
     * the 10th entry drops out. A score equal to an existing entry ranks below it. The file is
     * saved only when the score placed.
     */
    private static void saveScore(int difficulty, int score, boolean demo) {
        String rname = "";
        rname = promptInput(strings[100], rname, 101, 8);
        int selectedIndex = -1;
        int score2 = score;
        int diff = difficulty;
        if (GameScreen.difficulty != diff || highScores == null) {
            loadScores(diff);
        }
        // highScores and highNames are reloaded when the difficulty differs, so this must run
        // after loadScores has filled them.
        for (int i = 0; i < 10; i++) {
            if (score2 <= highScores[i]) {
                continue;
            }
            for (int j = 8; j >= i; j--) {
                for (int k = 0; k < 5; k++) {
                    highScores[j + 1 + k * 10] = highScores[j + k * 10];
                }

                for (int k = 0; k < 2; k++) {
                    highNames[j + 1 + k * 10] = highNames[j + k * 10];
                }
            }

            highScores[i + 10 * 0] = score2;
            highScores[i + 10 * 1] = i;
            highScores[i + 10 * 2] = 0;
            highScores[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
            highScores[i + 10 * 4] = 0;
            highNames[i] = rname;
            highNames[i + 10] = "";
            selectedIndex = i;
            break;
        }
        if (selectedIndex >= 0) {
            int next = 1;
            int last = -1;
            // Rank numbers go in column 1. An entry shares the previous rank only when its score
            // ties and its column 4 is non-zero. Otherwise its rank is its 1-based position.
            for (int i = 0; i < 10; i++) {
                if (highScores[i] == last && highScores[i + 10 * 4] != 0) {
                    highScores[i + 10] = next;
                } else {
                    highScores[i + 10] = i + 1;
                    next = i + 1;
                    last = highScores[i];
                }
            }

            saveScores();
        }
        level = 5;
        if (demo) {
            startLevel = 6;
            confirmed = false;
        } else {
            startLevel = activeIdx;
            confirmed = true;
        }
        if (!demoMode || demo) {
            dying = true;
        } else {
            scorePending = true;
        }
    }

    private static void advanceItem(int selectedOpt, int difficulty) {
        if (demoMode && unitStates[selectedOpt] == -1) {
            unitStates[selectedOpt] = 0;
        }
        // Advances only while the stored level equals stageIndex and is below the slot limit for
        // difficulty minus 1. Types 3 and 4 have a limit of 1, so they never advance.
        if (!demoMode && stageIndex == unitStates[selectedOpt] && unitStates[selectedOpt] < getSlotLimit(difficulty) - 1) {
            unitStates[selectedOpt]++;
            refreshUnits();
        }
    }

    /**
     * The board counts as playable only while some filled cell belongs to a region of three or
     * more. When none is left, mode 1 sets canDrop instead of ending, and also zeroes energy if
     * cooldownTimer is 0. Every other mode goes to gameState 2 with energy 1000 and a reset turn.
     */
    private static void checkGameOver() {
        canDrop = false;
        boolean alive = false;
        for (int i = 0; i < 80; i++) {
            byte col = (byte) (i % 8);
            byte row = (byte) (i / 8);
            if (isCellFilled(col, row)) {
                int n4 = countRegion(col, row, true);
                if (n4 >= 3) {
                    alive = true;
                    break;
                }
            }
        }

        /* No group of three or more is left on the board. */
        if (!alive) {
            if (activeIdx == 1) {
                canDrop = true;
                if (cooldownTimer == 0) {
                    energy = 0;
                }
            } else {
                gameState = 2;
                energy = 1000;
                resetTurn();
            }
        }
    }

    /**
     * Bounds-checked lookup on the 8-column by 10-row board, whose flat index is col + row * 8.
     * Coordinates outside the board read as empty, so neighbour scans can probe past the edges
     * without their own range checks.
     */
    private static boolean isCellFilled(byte col, byte row) {
        if (col < 0 || col >= 8 || row < 0 || row >= 10) {
            return false;
        }
        if (boardCells[col + (row << 3)] > -1) {
            return true;
        } else {
            return false;
        }
    }

}
