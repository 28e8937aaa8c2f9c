package game2;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int frameCounter2;
    private static int comboCount3;

    private static byte[] chunkPLTE = "PLTE".getBytes();

    private static byte[] pngEndChunk = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];

    private static byte[] buffer1 = new byte[16607];

    private static int frame;

    private static boolean dirty3;

    private static byte[] backBuffer = new byte[16607];

    private static int frameOffset;

    private static Image[] images = new Image[279];

    private static int frameIndex = 0;

    private static int cameraY2 = 1;

    private static int counter;

    private static PlayerListener listener = new PlayerEventListener();

    private static Font font = Font.getFont(64, 0, 8);

    private static Graphics graphics = null;

    private static int animTick2;

    private static int clipWidth;

    private static int clipHeight;

    private static int cursorX2;

    private static int animTime;

    private static int boardX;

    private static int blinkTime;

    private static int elapsedFrames;

    private static int ammoCount;

    private static int hiScore;

    private static int[] keyBuffer = new int[4];

    private static byte[] cellFlags;

    private static byte[] digitBuffer;

    private static short[] boardData;

    private static int[] cameraPosition;

    private static boolean initialized;

    private static boolean readyFlag;

    private static boolean layoutDirty;

    private static int dotCount;

    private static DataInputStream resourceStream;

    private static String[] strings = new String[212];

    private static int[] keyQueue = new int[20];

    private static boolean[] enabledFlags = new boolean[20];

    private static int keyQueueCount = 0;

    private static boolean frameDone;

    private static Graphics graphics2;

    private static boolean paintDone;

    private static boolean hasBonus;

    private static boolean exiting;

    private static boolean isRunning;

    public static boolean busy;

    private static boolean dialogActive;

    private static boolean dirty4;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int boardWidth;

    private static Object inputLock = new Object();

    private static boolean isFadeIn;

    private static boolean exitEnabled;

    private static boolean alert;

    private static boolean bossMode;

    private static boolean autoFire;

    private static int boardHeight;

    private static String dialogText;

    private static int bonusPoints;

    private static int cursor;

    private static int comboCount;

    private static int combo;

    private static int dragX;

    private static int pendingCount;

    private static int difficulty;

    private static int boardLeft;

    private static int cellWidth;

    private static int cellHeight;

    private static int afTimer;

    private static int agTimer;

    private static int animFrame2;

    private static String pendingMessage;

    private static boolean centered;

    private static int cursorX;

    private static int dragX2;

    private static boolean inModal;

    private static int attackCooldown;

    private static int fireCooldown;

    private static int[] replayFrames;

    private static byte animFrame;

    private static boolean confirmed;

    private static int checkCount;

    private static boolean dying;

    private static short[] sineTable;

    private static int baseScore;

    private static int scoreStep;

    private static int minScore;

    private static byte bulletType;

    private static byte colorB;

    private static byte colorC;

    private static byte levelStep;

    private static int cooldownTimer;

    private static boolean bonusActive;

    private static int panelX;

    private static int contentHeight;

    private static boolean isHighScore;

    private static boolean battleDone;

    private static boolean bossIntro;

    private static boolean dragActive;

    private static boolean isMapLoaded;

    private static byte barDirection;

    private static byte cursorY2;

    private static byte pipeType;

    private static byte portalType;

    private static int healthTimer;

    private static int offsetY;

    private static byte gameMode;

    private static int checkpointIndex;

    private static byte checkpointType;

    private static byte lastCount;

    private static boolean bossFlag;

    private static boolean dirty;

    private static int bonus2;

    private static byte cursorSlot;

    private static byte barrelType;

    private static byte activeCount;

    private static byte ballType;

    private static byte bossPhase;

    private static int cameraX;

    private static int cameraY;

    private static int camX;

    private static int camY;

    private static boolean inMenu;

    private static byte[] unitStates;

    private static byte[] animIndexes;

    private static byte animType;

    private static boolean canDrop;

    private static boolean boardDirty;

    private static boolean demoMode;

    private static boolean flashing;

    private static int highScoreSlot;

    private static int frameDelta;

    private static int bestCount;

    private static int failures;

    private static int turnCount;

    private static int boardA;

    private static int boardB;

    private static int boardC;

    private static byte bestHit;

    private static int difficultyLevel;

    private static byte controlScheme;

    private static boolean animating;

    private static boolean bonusReady;

    private static boolean dialogClosable;

    private static int dialogY;

    private static boolean armed;

    private static boolean exploded;

    private static boolean aimMode;

    private static boolean blinking;

    private static int actionTimer;

    private static byte actionType;

    private static boolean stageCleared;

    private static byte stageIndex;

    private static byte armorType;

    private static int bonusStock;

    private static int bonusTimer;

    private static int bossShotDelay;

    private static boolean extraLife;

    private static int bonusPoints3;

    private static int bonus3;

    private static int displayScore;

    private static boolean bonusShown;

    private static int delayA;

    private static int blinkTimer;

    private static int delayC;

    private static boolean facingLeft;

    private static boolean dirty2;

    private static boolean changed;

    private static boolean patternChanged;

    private static boolean pulling;

    private static byte columnIndex;

    private static byte gameState;

    private static int energy;

    private static int currentScore;

    private static int copperValue;

    private static byte blockCount;

    private static byte[] boardCells;

    private static byte[] heights;

    private static byte[] blockIds;

    private static int[] cellX;

    private static int[] cellY;

    private static byte[] blockTypes;

    private static byte[] blockActive;

    private static byte[] blockSource;

    private static int activeIdx;

    private static byte[] levelData;

    private static int[] bonusTable;

    private static int[] layoutData;

    private static int comboCount2;

    // Main loop: loads the tables, sets up the first state, then updates and repaints
    // until the thread is cleared.
    public final void run() {
        initialized = false;
        difficulty = -1;
        paintDone = true;
        // A failed read of resource "i" is swallowed. The tables it fills may then be partly
        // loaded or null, and initialisation below still proceeds.
        try {
            openResource("i", 0L);
            digitBuffer = new byte[22];
            readFully(0, 22, digitBuffer);
            boardData = new short[549];
            // The stream layout is fixed: 22 raw bytes, then 549 shorts, then 74 ints. The order
            // and counts here must match the resource exactly.
            for (int i = 0; i < 549; i++) {
                boardData[i] = resourceStream.readShort();
            }

            cameraPosition = new int[74];
            for (int i = 0; i < 74; i++) {
                cameraPosition[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ex) {
        }
        if (!initialized) {
            hiScore = (int) System.currentTimeMillis();
            animTime = 0;
            elapsedFrames = 0;
            ammoCount = 0;
            resetTimer();
            // A stored "ropt" record is accepted only if it holds exactly 26 bytes. A missing
            // record or one of any other length is replaced with zeros and flag 0 set to 1.
            if ((cellFlags = loadRecord("ropt")) == null || cellFlags.length != 26) {
                cellFlags = new byte[26];
                for (int i = 0; i < 26; i++) {
                    cellFlags[i] = 0;
                }
                cellFlags[0] = 1;
            }

            // Flag 0 is cleared even when the record came from storage. It therefore only survives
            // as 1 inside the fresh-defaults branch above, until this line runs.
            cellFlags[0] = 0;
            loadSection(0);
            exitEnabled = true;
            combo = -1;
            bossMode = false;
            autoFire = false;
            comboCount = -1;
            dragX = -1;
            alert = false;
            checkCount = 0;
            int volume = 1;
            int pitchBase = 14;
            // 512-step sine table (16384 = 1.0), built by a cosine recurrence and then mirrored.
            short[] waveTable = new short[512];
            long seed = 1073741824L;
            long seedB = 1073660973L;
            // Entries 128 and 129 seed the recurrence with the peak value and its first neighbour.
            // The loop below fills 130..255 from these two.
            waveTable[128] = 16384;
            waveTable[129] = 16382;
            for (int k = 2; k < 128; k++) {
                // This is the cosine recurrence c(k) = 2cos(step)*c(k-1) - c(k-2) in 2^30 fixed
                // point. Multiplying by 2147321946 and shifting right by 30 applies the 2cos(step)
                // factor, and seed/seedB hold the previous two terms.
                long next = (seedB * 2147321946L >> 30) - seed;
                // Shifting right by 16 rescales from 2^30 to 2^14, so 1.0 becomes 16384. The &
                // 0x1ff keeps every index inside the 512-entry table.
                waveTable[k + 128 & 0x1ff] = (short) (int) (next >> 16);
                seed = seedB;
                seedB = next;
            }

            // The first mirror copies the negated quarter into 256..384. It must run before the
            // second loop, which reads back through this range.
            for (int k = 127; k >= 0; k--) {
                waveTable[384 - k & 0x1ff] = (short) (-waveTable[k + 128 & 0x1ff]);
            }

            // The second loop fills the remaining entries from the half just built. Index k+384
            // wraps through 0x1ff into 0..127, completing the full period.
            for (int k = 255; k > 0; k--) {
                waveTable[k + 384 & 0x1ff] = (short) (-waveTable[k + 128 & 0x1ff]);
            }
            sineTable = waveTable;
            replayFrames = new int[5];
            inventoryBase = 69;
            columnCount = (baseY = 69 + 23) + 16;
            animIndexes = new byte[3];
            for (int k = 0; k < 3; k++) {
                animIndexes[k] = 0;
            }

            marginTop = 64;
            bottomMargin = 32;
            bossIntro = false;
            isMapLoaded = false;
            panelX = 182;
            contentHeight = 160;
            layoutCanvas();
            gameMode = 0;
            turnCount = 0;
            highScoreSlot = -1;
            bestCount = 0;
            canUndo = false;
            canRedo = false;
            bossFlag = true;
            dirty = false;
            bonusActive = false;
            activeScreen = -1;
            levelData = null;
            bonusTable = null;
            layoutData = null;
            levelCounts = null;
            changeMode(0);
            initialized = true;
            loadSprite(0);
            readyFlag = true;
        }
        hasBonus = false;
        exiting = false;
        isRunning = false;
        dialogActive = false;
        dirty4 = true;
        inModal = false;
        layoutDirty = false;
        busy = false;
        initMenu();
        resetKeys();
        while (gameThread != null) {
            isFadeIn = false;
            while (busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null)
                    return;
            }

            updateTimer();
            processKeys();
            if (gameThread == null)
                return;
            if (inModal) {
                dirty4 = false;
                dialogActive = true;
            } else if (exiting) {
                // The per-frame step is capped at 150 ms, so one long stall cannot push timers or
                // positions past their targets in a single jump.
                if ((frameDelta = boardX) > 150)
                    frameDelta = 150;
                if (healthTimer > 0) {
                    if ((healthTimer -= frameDelta) < 0)
                        healthTimer = 0;
                    dirty4 = true;
                }
                if (offsetY > 0) {
                    if ((offsetY -= frameDelta) < 0)
                        offsetY = 0;
                    dirty4 = true;
                }
                updateButtons();
                int handled;
                if (dying) {
                    // While dying, the game clears boardData[531] and reports the frame unhandled.
                    // The handled == 0 branch below then tears the level down and returns to the
                    // menu.
                    boardData[531] = 0;
                    handled = 0;
                } else if (bonusShown) {
                    bonusShown = false;
                    inMenu = false;
                    if (armed) {
                        checkpointType = activeCount;
                        lastCount = unitStates[48];
                        unitStates[cursorSlot] = 1;
                        // The stored count is capped at 99 after adding the level bonus. The add
                        // works on a byte, so the cap must follow immediately.
                        unitStates[48] += levelCounts[ballType + 5];
                        if (unitStates[48] > 99)
                            unitStates[48] = 99;
                        battleDone = true;
                    } else {
                        battleDone = false;
                    }
                    resetBoard();
                    enterScreen(-1);
                    handled = 1;
                } else {
                    if (activeIdx == -1) {
                        layoutCanvas();
                        if (battleDone) {
                            dirty4 = true;
                            if ((energy += frameDelta) >= 2000) {
                                battleDone = false;
                                applyBonus();
                                dirty4 = true;
                                // Slot 46 is a gate. The cursor passes it only when the extra slot
                                // is enabled; otherwise a dialog is shown and the cursor stays
                                // put.
                                if (cursorSlot == 46) {
                                    if (extraSlotEnabled)
                                        cursorSlot++;
                                    else
                                        showDialog(strings[65], 0, false);
                                } else {
                                    // The cursor never passes barrelType. It then skips one slot
                                    // whose state is 1 and whose side is -1. Only a single slot is
                                    // skipped, not a run of them.
                                    if (++cursorSlot > barrelType) {
                                        cursorSlot = barrelType;
                                    }
                                    if (unitStates[cursorSlot] == 1 && unitSide(cursorSlot) == -1)
                                        cursorSlot++;
                                }
                                updateSelection(false);
                            }
                        } else if (bossIntro) {
                            dirty4 = true;
                            if ((energy += frameDelta) >= 2000 && !dragActive) {
                                dragActive = true;
                                // The grid column and row are turned into pixels: 26 px per column
                                // plus 13 to centre, and 20 px per row plus 10. The camera
                                // position (>>8 from its 8-bit fraction) is subtracted, then the
                                // result is shifted left by 12 and divided by 24 for the particle
                                // coordinates. For example, column 2 with the camera at 0 gives
                                // 2*26+13-9 = 56, and (56<<12)/24 = 9557.
                                spawnParticles((byte) 1, ((bonusTable[cursorSlot * 5 + 3] * 26 + 13
                                        - (cameraX >> 8) - 9 << 12) / 24),
                                    ((bonusTable[cursorSlot * 5 + 4] * 20 + 10 + boardOffsetY - (cameraY >> 8)
                                            - 6 << 12) / 24),
                                    0, 0, 0, 0);
                            }
                            if (energy >= 3000) {
                                bossIntro = false;
                                cursorSlot++;
                                updateSelection(false);
                            }
                        } else {
                            // Targets are kept with 8 fractional bits. For example, column 1 gives
                            // (26+13)<<8 = 9984.
                            int targetX = bonusTable[cursorSlot * 5 + 3] * 26 + 13 << 8;
                            int targetY = bonusTable[cursorSlot * 5 + 4] * 20 + 10 << 8;
                            int targetCamX = targetCameraX();
                            int targetCamY = targetCameraY();
                            int savedDelta = frameDelta;
                            int speedDiv = 1;
                            if (gameMode == 2 && !animating) {
                                targetCamX = 0;
                                targetCamY = 0;
                                speedDiv = 3;
                            }
                            // The camera moves at a constant rate, divided by 3 during the return
                            // in mode 2, and is clamped so it never overshoots the target.
                            if (cameraX < targetCamX && (cameraX += (frameDelta * 50 / speedDiv)) > targetCamX)
                                cameraX = targetCamX;
                            // Mode 2 ends only when the camera reaches its target while moving
                            // left. Mode 0 is restored, then a qualifying rank saves the score and
                            // any other result starts the dying sequence.
                            if (cameraX > targetCamX && (cameraX -= (frameDelta * 50 / speedDiv)) < targetCamX) {
                                cameraX = targetCamX;
                                if (gameMode == 2) {
                                    gameMode = 0;
                                    if (findRank(6, bonus3) > -1)
                                        saveScore(6, bonus3, true);
                                    else {
                                        attackCooldown = 6;
                                        int unusedCount = 5;
                                        combo = 5;
                                        dying = true;
                                    }
                                }
                            }
                            if (cameraY < targetCamY && (cameraY += (frameDelta * 50)) > targetCamY)
                                cameraY = targetCamY;
                            if (cameraY > targetCamY && (cameraY -= (frameDelta * 50)) < targetCamY)
                                cameraY = targetCamY;
                            // frameDelta is restored here, though nothing above changes it, so the
                            // easing below uses the same step as the camera.
                            frameDelta = savedDelta;
                            // This is an eased approach: each step moves frameDelta*50/4096 of the
                            // remaining distance. The move slows near the target and is clamped so
                            // it cannot overshoot.
                            if (camX < targetX && (camX += (frameDelta * 50 * (targetX - camX) >> 12)) > targetX)
                                camX = targetX;
                            if (camX > targetX && (camX -= (frameDelta * 50 * (camX - targetX) >> 12)) < targetX)
                                camX = targetX;
                            if (camY < targetY && (camY += (frameDelta * 50 * (targetY - camY) >> 12)) > targetY)
                                camY = targetY;
                            if (camY > targetY && (camY -= (frameDelta * 50 * (camY - targetY) >> 12)) < targetY)
                                camY = targetY;
                            // The achievement checks run once each time isNoteStopped is set, and
                            // the flag is cleared at the end of the block.
                            if (isNoteStopped) {
                                if (unitStates[48] > 40)
                                    placeItem(0, 165, 0);
                                if (unitStates[48] > 80)
                                    placeItem(1, 166, 0);
                                int allFull = 1;
                                // All three slots 60..62 must be positive for item 6.
                                for (int k = 0; k < 3; k++) {
                                    if (unitStates[k + 60] <= 0)
                                        allFull = 0;
                                }
                                if (allFull != 0)
                                    placeItem(6, 171, 0);
                                if (bestCount <= highScoreSlot && bestCount > 0)
                                    placeItem(7, 172, 0);
                                if (canUndo)
                                    placeItem(9, 174, 0);
                                if (canRedo)
                                    placeItem(10, 175, 0);
                                int allCleared = 1;
                                // Every slot 49..59 must be at most 1, and the filled-slot count
                                // must reach levelCounts[0], for item 11.
                                for (int k = 0; k < 11; k++) {
                                    if (unitStates[k + 49] > 1)
                                        allCleared = 0;
                                }
                                if (countFilledSlots() < levelCounts[0])
                                    allCleared = 0;
                                if (allCleared != 0)
                                    placeItem(11, 176, 0);
                                if (turnCount == 100)
                                    placeItem(12, 177, 0);
                                int flagA = 1;
                                if (unitStates[inventoryBase - 3] == -1)
                                    flagA = 0;
                                if (flagA != 0)
                                    placeItem(21, 186, 0);
                                int flagB = 1;
                                if (unitStates[inventoryBase - 2] == -1)
                                    flagB = 0;
                                if (flagB != 0)
                                    placeItem(22, 187, 0);
                                if (bossPhase > 0)
                                    placeItem(13, 178, 0);
                                if (bossPhase > 1)
                                    placeItem(15, 180, 0);
                                if (bossPhase > 2)
                                    placeItem(17, 182, 0);
                                if (unitStates[47] == 1) {
                                    int slotIdx = baseY - 23 + 8;
                                    if (unitStates[slotIdx] == 0) {
                                        gameMode = 1;
                                        fireCooldown = 0;
                                        animFrame = 0;
                                    }
                                    placeItem(8, 173, 1);
                                }
                                int prevEnd = 0;
                                int segEnd = 0;
                                int hitCount = 0;
                                // Slots 0..47 are split into four segments, each ending at the
                                // first slot whose side is -1 or at slot 47. After the first
                                // segment, the search starts one past the previous end so it does
                                // not stop on the same boundary again. Each segment includes its
                                // boundary slot when checked.
                                for (int seg = 0; seg < 4; seg++) {
                                    int segOk = 1;
                                    int startOff = 0;
                                    if (seg > 0)
                                        startOff = 1;
                                    for (int p = prevEnd + startOff; p < 48; p++) {
                                        if (unitSide(p) == -1 || p >= 47) {
                                            segEnd = p;
                                            break;
                                        }
                                    }
                                    for (int p = prevEnd; p <= segEnd; p++) {
                                        int cell;
                                        // Sides -2 and -3 are ignored. Any other slot in the
                                        // segment with state 0 fails the segment. In the last
                                        // segment, slots with a non-boundary side are counted
                                        // toward the ten needed for the extra slot.
                                        if ((cell = unitSide(p)) != -2 && cell != -3) {
                                            if (unitStates[p] == 0)
                                                segOk = 0;
                                            else if (seg == 3 && cell != -1)
                                                hitCount++;
                                        }
                                    }
                                    if (segOk != 0) {
                                        if (seg == 0)
                                            placeItem(14, 179, 2);
                                        if (seg == 1)
                                            placeItem(16, 181, 2);
                                        if (seg == 2)
                                            placeItem(18, 183, 2);
                                        if (seg == 3)
                                            placeItem(20, 185, 2);
                                    }
                                    prevEnd = segEnd;
                                }
                                if (hitCount >= 10) {
                                    extraSlotEnabled = true;
                                    showHintOnce(64, -1);
                                    placeItem(19, 184, -1);
                                }
                                isNoteStopped = false;
                            }
                            if (bossPhase == 3 && !animating && controlScheme == 0) {
                                showHintOnce(65, -1);
                                if (gameMode == 1) {
                                    showDialog(strings[188], 0, true);
                                    gameMode = 2;
                                }
                            }
                            if (gameMode == 2) {
                                // Burst positions cycle: x steps through 180, 120 and 60 as
                                // animFrame mod 3 goes 0, 1, 2. y steps with animFrame mod 5.
                                // Spawns are at least 900 ms apart.
                                int burstX = 120 + (1 - animFrame % 3) * 60;
                                int burstY = 160 - (3 - animFrame % 5) * 20;
                                if ((fireCooldown += frameDelta) >= 900 && !animating) {
                                    spawnBurst((byte) 15, 180, burstX, burstY);
                                    fireCooldown = 0;
                                    animFrame++;
                                }
                            }
                            // A mismatch between either pair of values during the battle or intro
                            // phase switches to screen 21.
                            if ((battleDone || bossIntro) && (barDirection != cursorY2 || pipeType != portalType)) {
                                switchScreen(21, -1);
                            }
                        }
                    } else if (activeIdx == -2) {
                        if (isMapLoaded) {
                            dirty4 = true;
                            if ((energy += frameDelta) >= 400) {
                                switchScreen(5, -1);
                                isMapLoaded = false;
                                addCount(checkpointIndex, 1);
                                advanceCheckpoint();
                            }
                        }
                    } else if (activeIdx == -3) {
                        if (battleDone) {
                            dirty4 = true;
                            if ((energy += frameDelta) >= 2000) {
                                battleDone = false;
                            }
                        }
                    } else if (activeIdx == -4) {
                        if (!animating) {
                            energy += frameDelta;
                            // The 320 px height minus the margins and fixed bands gives the play
                            // height. Positions are stored on a 0..65536 scale and scaled by this
                            // height for drawing.
                            int topLimit = 320 - (marginTop - 7) - 21 - 5 - 42 - 1;
                            if (musicType == 2) {
                                checkRoundEnd();
                            } else {
                                int spanWidth;
                                // The span and its half and sixth are all on the 0..65536 scale.
                                // Drops spawn so that their whole span fits: x is chosen in
                                // halfSpan..65536-halfSpan.
                                int halfSpan = (spanWidth = layoutData[13]) >> 1;
                                int thirdSpan;
                                int sampleStep = (thirdSpan = spanWidth / 3) >> 1;
                                int threshold;
                                // The spawn interval shrinks with the stored level, but never
                                // below layoutData[19]. At most 10 drops are live at once, and the
                                // pool is limited by remainingDrops.
                                if ((threshold =
                                    layoutData[17] - unitStates[59 - activeIdx - 3] * layoutData[18]) < layoutData[19])
                                    threshold = layoutData[19];
                                if (energy >= threshold && dropCount < 10 && remainingDrops > 0) {
                                    gridX[dropCount] = ((nextRandom() % (65536 - spanWidth)) + halfSpan);
                                    gridY[dropCount] = -4096;
                                    gridFlags[dropCount] = (byte) (nextRandom() % 6);
                                    dropCount++;
                                    remainingDrops--;
                                    energy = 0;
                                }
                                int fallSpeed;
                                // The fall speed grows with the level and is capped at
                                // layoutData[16].
                                if ((fallSpeed =
                                    layoutData[14] + unitStates[59 - activeIdx - 3] * layoutData[15]) > layoutData[16])
                                    fallSpeed = layoutData[16];
                                for (int g = 0; g < dropCount; g++) {
                                    gridY[g] += frameDelta * fallSpeed;
                                    // A catch needs the drop to have reached the catch line with
                                    // the paddle centre within halfSpan of the drop's x.
                                    if (gridY[g] >= 65536 - (thirdSpan * 3 >> 1) * 130 / topLimit * 23 / 18
                                            && comboCount2 >= gridX[g] - halfSpan
                                            && comboCount2 <= gridX[g] + halfSpan) {
                                        spawnParticles((byte) 1,
                                            (((gridX[g] * 192 >> 16) - 10 << 12) / 24),
                                            (((gridY[g] * topLimit >> 16) - 10 << 12) / 24),
                                            0, 0, 0, 0);
                                        switchScreen(9, -1);
                                        sfxTimer--;
                                        // Removal shifts the later drops down by one. The loop
                                        // reads index h+1 up to dropCount, so it relies on the
                                        // arrays being longer than dropCount. The outer loop then
                                        // continues with g already pointing at the shifted entry.
                                        for (int h = 0; h < dropCount; h++) {
                                            gridX[h] = gridX[h + 1];
                                            gridY[h] = gridY[h + 1];
                                            gridFlags[h] = gridFlags[h + 1];
                                        }
                                        dropCount--;
                                        // When the catch counter reaches zero the round is won:
                                        // the counts are saved, the phase is set to 2 and the
                                        // round is completed.
                                        if (sfxTimer <= 0) {
                                            checkpointType = activeCount;
                                            lastCount = unitStates[48];
                                            battleDone = true;
                                            musicType = 2;
                                            armed = true;
                                            completeRound();
                                            energy = 0;
                                        }
                                    } else if (gridY[g] >= 65536
                                            + sampleStep * 130 / topLimit * 23 / 18) {
                                        musicType = 2;
                                        flushMessageQueue();
                                        battleDone = false;
                                        energy = 0;
                                    }
                                }
                                // Paddle movement is clamped so the span never leaves 0..65536.
                                if (isKeyDown(131076)) {
                                    if ((comboCount2 -= (frameDelta * layoutData[12])) < halfSpan)
                                        comboCount2 = halfSpan;
                                } else if (isKeyDown(131078)) {
                                    if ((comboCount2 += (frameDelta * layoutData[12]))
                                            > 65536 - halfSpan)
                                        comboCount2 = 65536 - halfSpan;
                                }
                            }
                        }
                    } else if (activeIdx == -5) {
                        if (!animating) {
                            energy += frameDelta;
                            if (musicType == 2) {
                                checkRoundEnd();
                            } else {
                                int threshold;
                                if ((threshold =
                                    layoutData[22] - unitStates[59 - activeIdx - 3] * layoutData[23]) < layoutData[24])
                                    threshold = layoutData[24];
                                if (energy >= threshold) {
                                    // Only slots from comboCount2 upward advance. Each slot wraps
                                    // to 0 after choiceCount-1.
                                    for (int slot = comboCount2; slot < 3; slot++) {
                                        choices[slot]++;
                                        if (choices[slot] > choiceCount - 1) {
                                            choices[slot] = 0;
                                        }
                                    }
                                    energy = 0;
                                }
                            }
                        }
                    } else if (activeIdx == -6) {
                        if (!animating) {
                            energy += frameDelta;
                            if (musicType == 2) {
                                checkRoundEnd();
                            } else if (energy >= musicTempo * choiceCount + 400) {
                                if (!hardMode) {
                                    hardMode = true;
                                    showDialog(strings[211], 0, false);
                                }
                            }
                        }
                    } else {
                        if (displayScore < bonusPoints3) {
                            int step;
                            // The shown score counts up by a fraction of the gap each frame, with
                            // at least one point per step, and is clamped to the real value.
                            if ((step = ((bonusPoints3 - displayScore) * 30 * frameDelta) >> 12) < 1)
                                step = 1;
                            if ((displayScore += step) > bonusPoints3)
                                displayScore = bonusPoints3;
                        }
                        if ((delayA -= frameDelta) < 0)
                            delayA = 0;
                        if ((blinkTimer -= frameDelta) < 0) {
                            blinkTimer = 0;
                            checkSelection();
                        }
                        if ((delayC -= frameDelta) < 0)
                            delayC = 0;
                        // The main timer only runs down while no delay, animation or board effect
                        // is pending. In mode 5 the bonus stock drains only after the boss shot
                        // delay has reached zero.
                        if (delayA == 0 && blinkTimer == 0 && delayC == 0 && animType == 0 && !animating) {
                            if ((energy -= frameDelta) < 0)
                                energy = 0;
                            if (activeIdx == 5) {
                                if (bossShotDelay == 0) {
                                    if ((bonusStock -= frameDelta) < 0)
                                        bonusStock = 0;
                                } else if ((bossShotDelay -= frameDelta) < 0)
                                    bossShotDelay = 0;
                            }
                        }
                        switch (gameState) {
                        case 0:
                            if (energy == 0) {
                                gameState = 1;
                                currentScore = baseScore;
                                energy = baseScore;
                                if (activeIdx == 5)
                                    bonusStock = bonusTimer = energy << 1;
                                checkSelection();
                            }
                            break;
                        case 1:
                            if (animType <= 0) {
                                difficultyLevel += frameDelta;
                                if (!demoMode)
                                    boardC += frameDelta;
                                if ((actionTimer -= frameDelta) <= 0) {
                                    actionTimer = 0;
                                }
                                // Only the first held direction counts each frame. A move happens
                                // only once the repeat timer has expired and the board is not
                                // mid-update.
                                if (isKeyDown(131072)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(0, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(131074)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(0, 1);
                                    isActionHeld = true;
                                } else if (isKeyDown(131076)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(-1, 0);
                                    isActionHeld = true;
                                } else if (isKeyDown(131078)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(1, 0);
                                    isActionHeld = true;
                                } else if (isKeyDown(81)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(1, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(87)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(1, 1);
                                    isActionHeld = true;
                                } else if (isKeyDown(79)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(-1, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(85)) {
                                    if (actionTimer == 0 && !boardDirty)
                                        moveCursor(-1, 1);
                                    isActionHeld = true;
                                } else {
                                    isActionHeld = false;
                                }
                                if (activeIdx == 4 && (bonusStock -= frameDelta) <= 0) {
                                    gameState = 2;
                                    energy = 2500;
                                    armed = true;
                                    bonusStock = 0;
                                }
                                if ((bonus2 -= frameDelta) < 0)
                                    bonus2 = 0;
                                if (blinkTimer == 0 && delayC == 0) {
                                    if (!pulling) {
                                        patternChanged = false;
                                        int moved = 0;
                                        byte count = 0;
                                        // Falling blocks are gathered and sorted so that the
                                        // leading block in the fall direction settles first. The
                                        // blocks behind it then land on top of it.
                                        for (byte k = 0; k < blockCount; k++) {
                                            if (hasFlag(k, 1)) {
                                                blockIds[count] = k;
                                                count++;
                                            }
                                        }
                                        int sortMode = 0;
                                        if (!facingLeft)
                                            sortMode = 3;
                                        sortRange(0, count, sortMode);
                                        for (byte k = 0; k < count; k++) {
                                            byte id = blockIds[k];
                                            int stillMoving = 1;
                                            patternChanged = true;
                                            if (facingLeft)
                                                cellY[id] += 60 * frameDelta;
                                            else
                                                cellY[id] -= 60 * frameDelta;
                                            // Block positions use 12 fractional bits: 4096 is one
                                            // cell. The board is 8 columns wide, with index = col
                                            // + row*8, and 10 rows tall.
                                            int col = cellX[id] / 4096;
                                            int row = cellY[id] / 4096;
                                            if (facingLeft) {
                                                // This scans downward from the top for the first
                                                // occupied cell and lands the block just above it.
                                                // With no obstacle, the block lands on row 9 once it
                                                // reaches that row.
                                                for (byte pos = 1; pos <= row + 1; pos++) {
                                                    if (pos < 10 && boardCells[col + (pos << 3)] > -1) {
                                                        placeCell(id, col, pos - 1);
                                                        moved = 1;
                                                        stillMoving = 0;
                                                        break;
                                                    }
                                                }
                                                if (stillMoving != 0 && row >= 9) {
                                                    placeCell(id, col, 9);
                                                    moved = 1;
                                                }
                                            } else {
                                                // This is the mirror scan for upward falling: it
                                                // lands the block just below an occupied cell, or on
                                                // row 0.
                                                for (byte pos = 8; pos >= row; pos--) {
                                                    if (pos >= 0 && boardCells[col + (pos << 3)] > -1) {
                                                        placeCell(id, col, pos + 1);
                                                        moved = 1;
                                                        stillMoving = 0;
                                                        break;
                                                    }
                                                }
                                                if (stillMoving != 0 && row <= 0) {
                                                    placeCell(id, col, 0);
                                                    moved = 1;
                                                }
                                            }
                                        }
                                        if (moved != 0)
                                            checkSelection();
                                    }
                                    pulling = false;
                                    // Sideways pulls run only after nothing fell this frame, so
                                    // the vertical and horizontal moves never mix in one step.
                                    if (!patternChanged) {
                                        byte count = 0;
                                        int moved = 1;
                                        for (byte k = 0; k < blockCount; k++) {
                                            if (hasFlag(k, 2) || hasFlag(k, 4)) {
                                                blockIds[count] = k;
                                                count++;
                                                if (hasFlag(k, 2))
                                                    moved = 2;
                                            }
                                        }
                                        // The sort direction follows the kind of pull: 2 if any
                                        // block carries flag 2, otherwise 1.
                                        sortRange(0, count, moved);
                                        int pulled = 0;
                                        int bestShift = 0;
                                        for (byte k = 0; k < count; k++) {
                                            byte id;
                                            if (hasFlag((id = blockIds[k]), 2)) {
                                                pulling = true;
                                                cellX[id] += 60 * frameDelta;
                                                int col = cellX[id] / 4096;
                                                int row = cellY[id] / 4096;
                                                byte maxRow;
                                                if ((maxRow = (byte) (col + 1)) > 4)
                                                    maxRow = 4;
                                                byte probe = 1;
                                                while (true) {
                                                    if (probe <= maxRow) {
                                                        // The largest shift found across all pulled blocks
                                                        // is kept. Every pulled block is then moved by that
                                                        // one shift, so the group stays aligned.
                                                        if (boardCells[probe + (row << 3)] > -1) {
                                                            int shift;
                                                            if (absoluteValue(
                                                                shift = probe - 1 - col)
                                                                    > absoluteValue(bestShift))
                                                                bestShift = shift;
                                                            pulled = 1;
                                                            break;
                                                        }
                                                        probe++;
                                                        continue;
                                                    }
                                                    break;
                                                }
                                                // 12288 is three cells. A right pull past column 3
                                                // snaps the block back to column 3.
                                                if (cellX[id] > 12288) {
                                                    int shift;
                                                    if (absoluteValue(shift = 3 - col)
                                                            > absoluteValue(bestShift))
                                                        bestShift = shift;
                                                    pulled = 1;
                                                }
                                            } else if (hasFlag(id, 4)) {
                                                pulling = true;
                                                cellX[id] -= 60 * frameDelta;
                                                int col = cellX[id] / 4096;
                                                int row = cellY[id] / 4096;
                                                byte minRow;
                                                if ((minRow = (byte) col) < 4)
                                                    minRow = 4;
                                                byte probe = 6;
                                                while (true) {
                                                    if (probe >= minRow) {
                                                        if (boardCells[probe + (row << 3)] > -1) {
                                                            int shift;
                                                            if (absoluteValue(
                                                                shift = probe + 1 - col)
                                                                    > absoluteValue(bestShift))
                                                                bestShift = shift;
                                                            pulled = 1;
                                                            break;
                                                        }
                                                        probe--;
                                                        continue;
                                                    }
                                                    break;
                                                }
                                                // 16384 is four cells. A left pull before column 4
                                                // snaps the block to column 4.
                                                if (cellX[id] < 16384) {
                                                    int shift;
                                                    if (absoluteValue(shift = 4 - col)
                                                            > absoluteValue(bestShift))
                                                        bestShift = shift;
                                                    pulled = 1;
                                                }
                                            }
                                        }
                                        if (pulled != 0) {
                                            int shiftBy = bestShift;
                                            for (byte k = 0; k < blockCount; k++) {
                                                if (hasFlag(k, 2) || hasFlag(k, 4)) {
                                                    placeCell(k, cellX[k] / 4096 + shiftBy,
                                                        cellY[k] / 4096);
                                                }
                                            }
                                            checkSelection();
                                        }
                                    }
                                    if (!patternChanged && !pulling && changed)
                                        dropTiles();
                                    if (!patternChanged && !pulling && dirty2) {
                                        dirty2 = false;
                                        int start = 0;
                                        if (facingLeft)
                                            start = 72;
                                        int scan = start;
                                        // Only the first three pairs from the near edge row (row
                                        // 0, or row 9 when facing left) are checked for a block
                                        // with an empty cell after it.
                                        for (; scan < start + 4 - 1; scan++) {
                                            if (boardCells[scan] > -1 && boardCells[scan + 1] == -1) {
                                                clearArea(scan, 2);
                                                break;
                                            }
                                        }
                                        // The far edge is only checked when the near edge had no gap.
                                        if (scan >= start + 4 - 1) {
                                            int top = 7;
                                            if (facingLeft)
                                                top = 79;
                                            for (int bottom = top; bottom > top - 4 + 1; bottom--) {
                                                if (boardCells[bottom] > -1 && boardCells[bottom - 1] == -1) {
                                                    clearArea(bottom, 4);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // A new row is due when the timer runs out, or immediately in
                                    // mode 1 with an extra life. Nothing advances while blocks are
                                    // falling or being pulled, and mode 2 never advances on its
                                    // own.
                                    if ((activeIdx == 1 && (extraLife || (energy == 0 && canDrop)) || (activeIdx != 1 && energy == 0)) && !pulling && !patternChanged && activeIdx != 2
                                            || (blinking && activeIdx != 2 && !pulling && !patternChanged)) {
                                        int clear = 1;
                                        if (activeIdx == 4) {
                                            // Mode 4 only advances when the first row is
                                            // completely empty.
                                            for (int i2 = 0; i2 < 8; i2++) {
                                                if (boardCells[i2] > -1) {
                                                    clear = 0;
                                                }
                                            }
                                        }
                                        if (clear != 0) {
                                            copperValue++;
                                            cooldownTimer--;
                                            // Modes 0, 1 and 5 end the stage when the cooldown
                                            // count reaches -1. The other modes keep advancing
                                            // indefinitely.
                                            if (((activeIdx != 0 && activeIdx != 1
                                                && activeIdx != 5)
                                                    || cooldownTimer != -1)) {
                                                if (activeIdx == 1 && canDrop) {
                                                    exploded = false;
                                                    aimMode = true;
                                                    canDrop = false;
                                                }
                                                // The timer shortens with each advance but never
                                                // drops below minScore. For example, base 5000, step
                                                // 100 and 12 advances give 3800.
                                                if ((currentScore =
                                                    baseScore - copperValue * scoreStep) < minScore) {
                                                    currentScore = minScore;
                                                }
                                                energy = currentScore;
                                                int stepWidth = bulletType - colorC + 1;
                                                // The bullet type rises with the advance count,
                                                // scaled by levelStep times the width of the type
                                                // range, and is capped at colorB.
                                                if ((bulletType +=
                                                    copperValue / (levelStep * stepWidth)) > colorB)
                                                    bulletType = colorB;
                                                shiftColumns(true);
                                                if (cellFlags[25] > 0) {
                                                    if (facingLeft) {
                                                        columnIndex--;
                                                    } else {
                                                        columnIndex++;
                                                    }
                                                    // The column index stays within 0..9.
                                                    if (columnIndex > 9)
                                                        columnIndex = 9;
                                                    if (columnIndex < 0) {
                                                        columnIndex = 0;
                                                    }
                                                }
                                                refreshGrid();
                                                checkSelection();
                                                if (activeIdx == 1) {
                                                    extraLife = false;
                                                }
                                            } else {
                                                gameState = 2;
                                                energy = 2500;
                                                if (!demoMode)
                                                    stageCleared = true;
                                                armed = true;
                                                if (demoMode && facingLeft) {
                                                    for (int i2 = 0; i2 < 8; i2++) {
                                                        if (boardCells[i2] > -1)
                                                            canRedo = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (activeIdx == 5 && bonusStock == 0 && !pulling && !patternChanged) {
                                        // The refill time is twice the row timer, with the same
                                        // lower bound.
                                        if ((bonusTimer =
                                            baseScore - copperValue * scoreStep << 1) < minScore << 1)
                                            bonusTimer = minScore << 1;
                                        bonusStock = bonusTimer;
                                        // New blocks are added only if the entry row (row 0 facing
                                        // left, row 9 otherwise) is empty. The block count is
                                        // capped at 80.
                                        lookup: {
                                            if (facingLeft) {
                                                for (int i1 = 0; i1 < 8; i1++) {
                                                    if (boardCells[i1] > -1)
                                                        break lookup;
                                                }
                                            } else {
                                                for (int i1 = 0; i1 < 8; i1++) {
                                                    if (boardCells[i1 + 72] > -1)
                                                        break lookup;
                                                }
                                            }
                                            byte count = 0;
                                            byte added = 0;
                                            for (byte id = blockCount; id < blockCount + 8; id++) {
                                                // count indexes blockSource by column 0..7, and
                                                // added packs the new blocks contiguously after
                                                // blockCount.
                                                if (blockSource[count] > -1) {
                                                    byte pos = (byte) (blockCount + added);
                                                    blockTypes[pos] = blockSource[count];
                                                    blockActive[pos] = 1;
                                                    cellX[pos] = count << 12;
                                                    if (facingLeft)
                                                        cellY[pos] = -4096;
                                                    else
                                                        cellY[pos] = 40960;
                                                    added++;
                                                }
                                                count++;
                                            }
                                            if ((blockCount += added) > 80)
                                                blockCount = 80;
                                        }
                                        spawnRow();
                                    }
                                    if (!stageCleared && aimMode && !patternChanged && !pulling
                                            && (activeIdx == 1 || activeIdx == 2)) {
                                        clearLine();
                                        aimMode = false;
                                    }
                                    for (int i1 = 0; i1 < 8; i1++) {
                                        heights[i1] = 0;
                                    }
                                    if (facingLeft) {
                                        // Heights mark the two rows nearest the edge: 3 for the
                                        // edge row and 2 for the row next to it, the edge row
                                        // taking priority.
                                        for (int i1 = 0; i1 < 16; i1++) {
                                            if (boardCells[i1] > -1) {
                                                int column = i1 % 8;
                                                if (i1 < 8)
                                                    heights[column] = 3;
                                                else if (i1 < 16 && heights[column] == 0)
                                                    heights[column] = 2;
                                            }
                                        }
                                    } else {
                                        // The scan starts at 63, so one cell of row 7 is also
                                        // checked. It cannot raise any height, because the test
                                        // needs an index above 63.
                                        for (int i1 = 79; i1 >= 63; i1--) {
                                            if (boardCells[i1] > -1) {
                                                int column = i1 % 8;
                                                if (i1 > 71)
                                                    heights[column] = 3;
                                                else if (i1 > 63 && heights[column] == 0)
                                                    heights[column] = 2;
                                            }
                                        }
                                    }
                                    if ((activeIdx == 0 || activeIdx == 1 || activeIdx == 5)
                                            && gameState == 1 && cooldownTimer <= 5 && !isHighScore) {
                                        switchScreen(7, -1);
                                        isHighScore = true;
                                    }
                                }
                                blinking = false;
                            }
                            break;
                        case 2:
                            // The end bonus is paid once, 1 s into the 2.5 s finish, only on a
                            // win: 2 points per empty cell and 20 per fully empty row. For
                            // example, 30 empty cells and 2 empty rows give 60+40 = 100.
                            if (energy <= 1500 && !flashing && armed && activeIdx != 2) {
                                flashing = true;
                                int emptyRows = 0;
                                int empty = 0;
                                for (int row = 0; row < 10; row++) {
                                    int rowEmpty = 1;
                                    for (int col = 0; col < 8; col++) {
                                        if (boardCells[(row << 3) + col] <= -1) {
                                            empty++;
                                        } else {
                                            rowEmpty = 0;
                                        }
                                    }
                                    if (rowEmpty != 0)
                                        emptyRows++;
                                }
                                addScore((empty << 1) + emptyRows * 20, -1, -1);
                            }
                            if (energy == 0) {
                                // armorType steps the end-of-stage flow: 0 shows the result
                                // dialog, and 2 then records progress or a score.
                                if (armorType == 0) {
                                    if (armed)
                                        switchScreen(2, -1);
                                    else
                                        switchScreen(3, -1);
                                    StringBuffer buffer = new StringBuffer();
                                    Object unusedText = null;
                                    boolean closable = false;
                                    int showCont = 0;
                                    if (!armed && demoMode) {
                                        buffer.append(strings[93]);
                                        if (activeIdx != 2)
                                            dirty = true;
                                        showCont = 1;
                                    } else {
                                        int hasNext = 0;
                                        if (!demoMode) {
                                            if ((armed && (activeIdx != 2
                                                || stageIndex < getSlotLimit(activeIdx) - 1)
                                                && activeIdx != 3 && activeIdx != 4)) {
                                                hasNext = 1;
                                            } else {
                                                actionType = bestHit;
                                                bestCount = boardA;
                                                failures = boardB;
                                                difficultyLevel = boardC;
                                            }
                                        }
                                        if (demoMode) {
                                            buffer.append(strings[150]);
                                            closable = true;
                                        } else if (hasNext != 0) {
                                            buffer.append(strings[151]);
                                        } else {
                                            buffer.append(strings[152]);
                                        }
                                        String bonusStr =
                                            new StringBuffer().append("").append(bonusPoints3).toString();
                                        buffer.append(replaceArg(strings[161], bonusStr, 1));
                                        if (demoMode) {
                                            if (unitStates[cursorSlot] == 0 && armed) {
                                                bonus3 += bonusPoints3;
                                                writeInt(21, bonus3);
                                                saveOptions();
                                            }
                                            String bonus3Str =
                                                new StringBuffer().append("").append(bonus3).toString();
                                            buffer.append(replaceArg(strings[162], bonus3Str, 1));
                                        }
                                        if (activeIdx != 2) {
                                            String actionStr =
                                                new StringBuffer().append("").append(actionType).toString();
                                            buffer.append(replaceArg(strings[155], actionStr, 1));
                                        } else {
                                            String bestStr =
                                                new StringBuffer().append("").append(bestCount).toString();
                                            buffer.append(replaceArg(strings[157], bestStr, 1));
                                            String failStr =
                                                new StringBuffer().append("").append(highScoreSlot).toString();
                                            buffer.append(replaceArg(strings[158], failStr, 1));
                                        }
                                        // The percentage is set to 100 when there were no
                                        // attempts, which avoids a divide by zero.
                                        if (bestCount + failures == 0) {
                                            turnCount = 100;
                                        } else {
                                            turnCount = bestCount * 100 / (bestCount + failures);
                                        }
                                        String turnStr = new StringBuffer().append("").append(turnCount).toString();
                                        buffer.append(replaceArg(strings[159], turnStr, 1));
                                        if (activeIdx == 2) {
                                            turnCount = 0;
                                        }
                                        if (!demoMode) {
                                            bestCount = 999;
                                            canUndo = false;
                                            canRedo = false;
                                            turnCount = 0;
                                        }
                                        StringBuffer timeBuffer = new StringBuffer().append("");
                                        int elapsed;
                                        int seconds;
                                        // Elapsed milliseconds are formatted as mm:ss. For
                                        // example, 125000 ms becomes "02:05".
                                        int minutes = (seconds = (elapsed = difficultyLevel) / 1000) / 60;
                                        int secs = seconds % 60;
                                        String minStr;
                                        if (minutes <= 9)
                                            minStr =
                                                new StringBuffer().append("0").append(minutes).toString();
                                        else
                                            minStr =
                                                new StringBuffer().append("").append(minutes).toString();
                                        String secStr;
                                        if (secs <= 9)
                                            secStr =
                                                new StringBuffer().append("0").append(secs).toString();
                                        else
                                            secStr =
                                                new StringBuffer().append("").append(secs).toString();
                                        String clock;
                                        String timeAll =
                                            timeBuffer.append(clock = new StringBuffer().append(minStr).append(":")
                                                .append(secStr).toString()).toString();
                                        buffer.append(replaceArg(strings[156], timeAll, 1));
                                    }
                                    showDialog(buffer.toString(), 1, closable);
                                    armorType = 1;
                                    if (showCont != 0)
                                        armorType = 4;
                                    if (armed) {
                                        if (activeIdx == 0)
                                            advanceItem(inventoryBase - 6, 0);
                                        if (activeIdx == 1)
                                            advanceItem(inventoryBase - 5, 1);
                                        if (activeIdx == 2)
                                            advanceItem(inventoryBase - 4, 2);
                                        if (activeIdx == 3)
                                            advanceItem(inventoryBase - 3, 3);
                                        if (activeIdx == 4)
                                            advanceItem(inventoryBase - 2, 4);
                                        if (activeIdx == 5)
                                            advanceItem(inventoryBase - 1, 5);
                                    }
                                    // A loss, or finishing the last stage of mode 2, clears the
                                    // saved score at offset 4 so the run cannot be resumed.
                                    if (!demoMode && (!armed || (armed && activeIdx == 2
                                        && stageIndex >= getSlotLimit(activeIdx) - 1))) {
                                        writeInt(4, 0);
                                        saveOptions();
                                        toggleOption();
                                    }
                                    break;
                                }
                                if (armorType == 2) {
                                    armorType = 3;
                                    int winPoints = bonusPoints3;
                                    int winType = activeIdx;
                                    if (demoMode) {
                                        winPoints = 0;
                                        winType = 6;
                                    }
                                    if (stageCleared) {
                                        stageIndex++;
                                        byte slotLimit = getSlotLimit(activeIdx);
                                        int skipNext = 0;
                                        // Past the last stage, the index is clamped. Mode 2
                                        // instead resets its stored total and shows a final
                                        // dialog, and progress is not saved.
                                        if (stageIndex > slotLimit - 1) {
                                            stageIndex = (byte) (slotLimit - 1);
                                            if (activeIdx == 2) {
                                                skipNext = 1;
                                                bonus3 = 0;
                                                writeInt(21, bonus3);
                                                saveOptions();
                                                toggleOption();
                                                showDialog(strings[160], 1, true);
                                                armorType = 5;
                                                stageCleared = false;
                                            }
                                        }
                                        if (skipNext == 0) {
                                            loadOptions();
                                            cellFlags[2] = stageIndex;
                                            cellFlags[3] = (byte) activeIdx;
                                            cellFlags[12] = bestHit;
                                            writeInt(4, bonusPoints3);
                                            writeInt(8, boardC);
                                            writeInt(13, boardA);
                                            writeInt(17, boardB);
                                            saveOptions();
                                            toggleOption();
                                            resetState();
                                        }
                                        break;
                                    }
                                    // In demo mode a result is recorded only for slot 47 after a
                                    // win. A score that does not rank leads to the dying sequence
                                    // instead of the save.
                                    if (demoMode && (cursorSlot != 47 || !armed)
                                            || findRank(winType, winPoints) <= -1) {
                                        if (demoMode) {
                                            bonusShown = true;
                                        } else {
                                            attackCooldown = activeIdx;
                                            int unusedCount = 5;
                                            combo = 5;
                                            confirmed = true;
                                            dying = true;
                                        }
                                        break;
                                    }
                                    saveScore(winType, winPoints, false);
                                }
                            }
                            break;
                        }
                        boardDirty = false;
                        decayEffects();
                    }
                    if (activeIdx != -2 && activeIdx != -3) {
                        updateParticles();
                    }
                    tickAnimations();
                    if (animating) {
                        if (bonusReady) {
                            // The dialog scrolls up at 1.2 px per ms, stopping at the vertical
                            // centre when the bonus is ready, or leaving the screen otherwise.
                            dialogY -= (frameDelta * 240 / 200);
                            dirty4 = true;
                            if (dialogY <= 120 - (dragX2 >> 1)) {
                                dialogY = 120 - (dragX2 >> 1);
                                if (!dialogClosable) {
                                    dialogClosable = true;
                                    spawnEffect((byte) 13, 120, 0, 0, 240, 320);
                                }
                            }
                        } else {
                            dialogY -= (frameDelta * 240 / 200);
                            dirty4 = true;
                            if (dialogY <= -dragX2) {
                                animating = false;
                            }
                        }
                    }
                    dialogActive = true;
                    handled = 1;
                }
                if (handled == 0) {
                    if (gameThread == null)
                        return;
                    releaseLevel();
                    resetTimer();
                    hasBonus = false;
                    exiting = false;
                    dirty4 = true;
                    dialogActive = false;
                    initMenu();
                    resetKeys();
                }
            } else if (!prepareFrame()) {
                if (gameThread == null)
                    return;
                dialogActive = false;
                dirty4 = true;
                exiting = true;
                if (!hasBonus) {
                    clearStrings(2);
                    dialogText = null;
                    resetTimer();
                    hasBonus = true;
                    initLevel();
                } else if (pendingMessage != null)
                    layoutText(cellHeight, afTimer, pendingMessage, agTimer, animFrame2, false, centered);
                resetKeys();
            }
            if (gameThread == null)
                return;
            if (dialogActive) {
                instance.requestRepaint();
                // This waits until the paint reports done and no new frame was flagged during the
                // yield. frameDone is cleared before each yield, so a frame that arrives mid-wait
                // forces another round.
                do {
                    frameDone = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!paintDone || frameDone);
                dialogActive = false;
            } else {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // The loop parks on inputLock for up to ten seconds only when no level is running, a
            // fade-in was flagged this pass, and more than ten seconds have passed since the
            // boardWidth timestamp. The non-short-circuit & evaluates all three parts every pass.
            if (!exiting & isFadeIn & boardWidth + 10000 < (int) System.currentTimeMillis()) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception ex) {
                        // The timestamp is refreshed only when the wait is interrupted or fails. A
                        // normal timeout or notify leaves it unchanged, so the ten-second test
                        // stays true on the next idle pass.
                        boardWidth = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

}
