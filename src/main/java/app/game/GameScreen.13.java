/*
 * Turns one frame of input into game actions: handleKeys receives a set of key codes to test with
 * isKeyHit, and reads the pointer position from pointerX and pointerY. It first folds screen taps
 * and two key codes into left and right soft-key flags. It then dispatches on popupVisible,
 * gameMode, state, actionPhase and editState to the handler for the current screen: the level map,
 * the shop, the mini-game choice, the three mini-games, the action list or the board. Every field
 * is static and shared with the other methods it calls, so redraw flags, timers and cursors set
 * here take effect in those calls. iconSize is a fixed size lookup.
 */
package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field shown is static, so all instances and all static methods read and write one shared
 * copy of the game state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public static int bufOffset;
    // PNG image data chunk type
    public static final byte[] idatType = "IDAT".getBytes();
    public static int speed;
    public static Image[] images = new Image[339];
    public static int[] imageIds = new int[339];
    public static int imageCount = 0;
    public static int step;
    public static int gameTime;
    public static int posY;
    public static int posZ;
    public static int boxWidth;
    public static int boxHeight;
    public static int[] frameTimes = new int[4];
    public static byte[] gameBytes;
    public static boolean paused2;
    public static boolean dirty;
    public static int pointerX;
    public static int pointerY;
    /**
     * Message texts indexed by number: 89 is a template whose placeholder receives the missing
     * star count, 90 is shown when coins are short, and 91, 92 and 211 are other refusals in the
     * menus.
     */
    public static String[] strings = new String[214];
    public static boolean canSelect;
    public static boolean redrawAll;
    public static boolean dirty2;
    public static int[] menuOffsets = new int[5];
    public static int originX;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellGap;
    public static int boxW;
    public static int bonusPoints;
    public static int areaWidth;
    public static int areaHeight;
    public static int frameTimer;
    /**
     * Set to -100000 or 100000 when the shop or mini-game cursor moves, so its sign records the
     * direction of the last step.
     */
    public static int scrollImpulse;
    public static int commandTable[];
    public static int animDelay;
    public static int baseDelay;
    public static byte subState;
    /**
     * targetLevel, targetRow and targetCol are reset to -1 on entering action phase 2, meaning no
     * target has been chosen yet.
     */
    public static byte targetLevel;
    public static byte targetRow;
    public static byte targetCol;
    public static byte unlockedLevel;
    public static boolean exitRequested;
    public static boolean unlockAnimating;
    public static boolean unlockDone;
    public static boolean bonusActive;
    public static int ammoCount;
    /**
     * unlockX and unlockY hold the screen point of the level tile being unlocked. It is computed
     * like the tap hit test, but 36 pixels higher.
     */
    public static int unlockX;
    public static int unlockY;
    public static int buttonRow;
    public static byte unlockStage;
    public static int bonusLevel;
    public static byte savedStars;
    public static byte savedCoins;
    public static boolean fireMode;
    public static boolean touchEnabled;
    /**
     * With itemListTop this sets the visible shop window, rows itemListTop to itemListTop +
     * visibleRows - 1. Stepping the cursor past either edge shifts itemListTop by one.
     */
    public static int visibleRows;
    public static byte itemListTop;
    /**
     * Index into the level map, clamped to 0..maxLevel after each step.
     */
    public static byte levelCursor;
    /**
     * A cursor shared by the shop (0 to getMenuSize() - 1), the mini-game choice (0 to 2) and the
     * action list, which it enters at 10. In the shop, 11 and 12 unlock an item slot and lower
     * values buy a bonus.
     */
    public static byte selectedBonus;
    public static byte maxLevel;
    public static byte earnedStars;
    public static byte starCount;
    /**
     * cameraTargetX and cameraTargetY are fixed point with 8 fractional bits, so >> 8 gives
     * pixels: 2560 becomes 10.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean autoAdvance;
    /**
     * Per-level state where 1 means unlocked and 0 or less means locked. Entry 48 holds the coin
     * balance that every price is checked against. The entries at itemBase - 3 and itemBase - 2
     * are -1 until that shop item is bought.
     */
    public static byte[] unlockFlags;
    /**
     * 0 means no action list, 1 means choosing an action and 2 means choosing its target cell. The
     * right soft key steps it back by one.
     */
    public static byte actionPhase;
    public static boolean hintVisible;
    public static boolean battleOver;
    public static int collected;
    public static int moveCount;
    public static boolean popupVisible;
    public static boolean popupBlocking;
    public static boolean rewardPending;
    public static boolean autoPlay;
    public static boolean turnEnding;
    public static boolean dropRequested;
    public static byte levelIndex;
    public static byte editState;
    public static boolean advanceRequested;
    public static int baseScore;
    public static int bestScore;
    public static int savedScore;
    public static int comboWindow;
    public static int attackCount;
    public static boolean animating;
    public static boolean fallPending;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte gameMode;
    public static int waitTimer;
    public static int turnTimer;
    public static byte currentUnit;
    public static byte undoUnit;
    /**
     * cellTypes, cellValues, cellExtras, cellOwners and animTable are the 80-entry board. The
     * saved* arrays are the copies the undo step copies back.
     */
    public static byte[] cellTypes;
    public static byte[] savedCellTypes;
    public static int[] cellValues;
    public static int[] cellExtras;
    public static byte[] cellOwners;
    public static byte[] animTable;
    public static int[] savedCellValues;
    public static int[] savedCellExtras;
    public static byte[] savedCellOwners;
    public static byte[] savedAnimTable;
    public static int state;
    /**
     * Five ints per level: +1 is the star requirement, +2 the level index, +3 the map column (52
     * px wide) and +4 the map row (40 px high).
     */
    public static int[] levelTable;
    /**
     * costs[4 + choice] is the coin price of mini-game choice 0 to 2. costs[starCount] is how many
     * of those choices are open.
     */
    public static int[] costs;
    /**
     * Entry 0 is compared with countUnits(). When they are equal, shop bonuses below entry 11 are
     * refused.
     */
    public static int[] animData;
    /**
     * Index of the next expected entry in sequence, used by both the draw and the direction-pad
     * mini-games.
     */
    public static int sequenceStep;
    /**
     * The pad mini-game accepts moves only while this is 1. Each mini-game sets it to 2 when it
     * ends.
     */
    public static byte bossState;
    public static byte[] sequence;
    public static byte sequenceLength;
    public static boolean inputEnabled;
    public static int padFrame;
    public static int itemBase;
    public static int baseRow;
    public static int cameraOffset;
    public static boolean selectionMade;

/**
 * Every branch that handles its case returns, so at most one screen handler runs per frame, except
 * after state -6, which falls through to the board handling. Soft-key flags are computed first
 * because each handler checks the right soft key before anything else.
 */
private static void handleKeys(int keys) {
    boolean leftSoftKeyHit = false;
    boolean rightSoftKeyHit = false;
    // Screen taps count as soft-key hits only when touch is enabled. Keys 112 and 131100 set
    // the same flags either way.
    if (isKeyHit(keys, 97) && touchEnabled) {
        if (isLeftSoftKeyTouched()) leftSoftKeyHit = true;
        if (isRightSoftKeyTouched()) rightSoftKeyHit = true;
    }
    if (isKeyHit(keys, 112)) leftSoftKeyHit = true;
    if (isKeyHit(keys, 131100)) rightSoftKeyHit = true;

    // --- Popup shown ---
    if (popupVisible && (gameMode != 2 || state == -1 || state == -2 || state == -3)) {
        // In the shop and mini-game menus, the right soft key closes the popup and leaves the menu
        // instead of updating the buttons.
        if (rightSoftKeyHit && (state == -2 || state == -3)) {
            autoAdvance = false;
            popupVisible = false;
            selectLevel(-1);
            return;
        }
        if (rightSoftKeyHit) {
            updateButtons();
            return;
        }
        if (isKeyHit(keys, 262168) || leftSoftKeyHit) {
            popupBlocking = false;
            dirty2 = true;
            // Message 67 is offered only in mode 0 and outside the menu and mini-game states -1 to
            // -6.
            if (gameMode == 0 && state != -1 && state != -2 && state != -3 && state != -4 && state != -5 && state != -6) {
                showOnceMessage(67, -1);
            }
            if (state == -2) { popupVisible = false; refreshMenu(); }
            if (state == -3) { popupVisible = false; refreshSubmenu(); }
        }
        // Key 262144 and touch zone 2 both call moveCursor(3), and key 262148 and zone 3 both call
        // moveCursor(1). A key and a touch can therefore both act in one frame.
        if (isKeyHit(keys, 262144)) moveCursor(3);
        if (isKeyHit(keys, 262148)) moveCursor(1);
        if (isTouchZone(2)) moveCursor(3);
        if (isTouchZone(3)) moveCursor(1);
        return;
    }

    // --- Popup in edit mode: scrolling only, the rest goes on below ---
    if (popupVisible && gameMode == 2) {
        if (isKeyHit(keys, 262144)) moveCursor(3);
        if (isKeyHit(keys, 262148)) moveCursor(1);
        if (isTouchZone(2)) { moveCursor(3); return; }
        if (isTouchZone(3)) { moveCursor(1); return; }
    }

    // --- Level selection map ---
    if (state == -1) {
        if (rightSoftKeyHit) { updateButtons(); return; }
        // The right soft key is checked first, so it still works while exits and unlock animations
        // block everything else.
        if (exitRequested || unlockAnimating || unlockStage == 2) return;

        boolean needLayout = false;
        boolean selectByTouch = false;
        // Scans levels 0..maxLevel and takes the first whose centre lies within 30 px of the
        // pointer on both axes. For column 2, row 1, with camera and cameraOffset at 0, the centre
        // is x = 104 + 26 + 19 = 149 and y = 40 + 20 + 12 = 72, so x from 119 to 179 hits.
        if (isKeyHit(keys, 97)) {
            byte prevLevelCursor = levelCursor;
            byte target = -1;
            byte last = maxLevel;
            for (byte i = 0; i <= last; i++) {
                if (unlockFlags[i] == 1 && tileKindFor(i) == -1) continue;
                int x = levelTable[i * 5 + 3] * 52 + 26 - (cameraTargetX >> 8) + 19;
                int y = levelTable[i * 5 + 4] * 40 + 20 - (cameraTargetY >> 8) + cameraOffset + 12;
                if (pointerX < x - 30 || pointerX > x + 30 || pointerY < y - 30 || pointerY > y + 30) continue;
                target = i;
                break;
            }
            if (target != -1) {
                levelCursor = target;
            } else if (pointerX < 30) {
                levelCursor--;
                if (levelCursor < 0) levelCursor = 0;
                needLayout = true;
                if (unlockFlags[levelCursor] == 1 && tileKindFor(levelCursor) == -1) levelCursor--;
            } else if (pointerX > 770) {
                levelCursor++;
                if (levelCursor > maxLevel) levelCursor = maxLevel;
                needLayout = true;
                if (unlockFlags[levelCursor] == 1 && tileKindFor(levelCursor) == -1) levelCursor++;
            }
            // Tapping the already selected level selects it
            if (prevLevelCursor == target) {
                selectByTouch = true;
            } else {
                needLayout = true;
            }
        }
        if (isKeyHit(keys, 262152)) {
            levelCursor--;
            if (levelCursor < 0) levelCursor = 0;
            needLayout = true;
            if (unlockFlags[levelCursor] == 1 && tileKindFor(levelCursor) == -1) levelCursor--;
        }
        if (isKeyHit(keys, 262156)) {
            levelCursor++;
            if (levelCursor > maxLevel) levelCursor = maxLevel;
            needLayout = true;
            if (unlockFlags[levelCursor] == 1 && tileKindFor(levelCursor) == -1) levelCursor++;
        }
        // A level with a tile kind other than -1 is started: levelIndex comes from the table and
        // kind -3 also sets fireMode. Otherwise the press tries to unlock the level.
        if (isKeyHit(keys, 262168) || leftSoftKeyHit || selectByTouch) {
            int levelKind = tileKindFor(levelCursor);
            if (levelKind != -1) {
                levelIndex = (byte) levelTable[levelCursor * 5 + 2];
                if (levelKind == -3) fireMode = true;
                selectLevel(levelKind);
                return;
            }

            // The flag is set to 1 at once and screen 21 is requested. unlockAnimating then blocks
            // map input through the early return above until it is cleared.
            if (earnedStars >= levelTable[levelCursor * 5 + 1] && unlockFlags[levelCursor] <= 0) {
                unlockX = levelTable[levelCursor * 5 + 3] * 52 + 26 - (cameraTargetX >> 8) + 19;
                unlockY = levelTable[levelCursor * 5 + 4] * 40 + 20 - (cameraTargetY >> 8) - 24 + cameraOffset;
                savedStars = earnedStars;
                unlockedLevel = levelCursor;
                unlockFlags[levelCursor] = 1;
                requestScreen(21, -1);
                unlockAnimating = true;
                unlockDone = false;
                waitTimer = 0;
            } else if (unlockFlags[levelCursor] <= 0) {
                // The shortfall is written into message 89. A requirement of 12 with 9 stars
                // earned gives "3".
                String msg = new StringBuffer().append(levelTable[levelCursor * 5 + 1] - earnedStars).toString();
                showMessage(replacePlaceholder(strings[89], msg, 1), 0, false);
            }
            needLayout = true;
            selectionMade = true;
        }
        if (needLayout) {
            dirty2 = true;
            layoutLevels(false);
        }
        return;
    }

    // --- Shop menu (state -2) ---
    if (state == -2) {
        // The right soft key calls tickCountdown before leaving the shop.
        if (rightSoftKeyHit) { tickCountdown(); autoAdvance = false; selectLevel(-1); return; }
        // While a bought bonus is active, all shop input other than the right soft key is ignored.
        if (bonusActive) return;

        boolean prevHit = false;
        boolean nextHit = false;
        boolean confirmHit = false;
        boolean prevConfirmHit = false;
        boolean nextConfirmHit = false;
        // The side buttons both move the cursor and count as confirm. Because the move is handled
        // first, a tap on one steps the selection and then buys the newly selected entry.
        if (isKeyHit(keys, 97)) {
            prevHit = isPlayButtonHit();
            nextHit = isNextButtonHit();
            confirmHit = isCenterButtonHit();
            prevConfirmHit = isLeftButtonHit();
            nextConfirmHit = isRightButtonHit();
        }
        if (prevConfirmHit) prevHit = true;
        if (nextConfirmHit) nextHit = true;
        if (isKeyHit(keys, 262144)) moveCursor(3);
        if (isKeyHit(keys, 262148)) moveCursor(1);
        if (isTouchZone(2)) moveCursor(3);
        if (isTouchZone(3)) moveCursor(1);
        if (isKeyHit(keys, 262152) || prevHit) {
            scrollImpulse = -100000;
            selectedBonus--;
            // Selection wraps at both ends. itemListTop shifts one row at a time so the cursor stays
            // inside the window of visibleRows entries.
            if (selectedBonus < 0) selectedBonus = (byte) (getMenuSize() - 1);
            if (selectedBonus < itemListTop) itemListTop--;
            refreshMenu();
        }
        if (isKeyHit(keys, 262156) || nextHit) {
            scrollImpulse = 100000;
            selectedBonus++;
            if (selectedBonus > getMenuSize() - 1) selectedBonus = 0;
            if (selectedBonus >= visibleRows + itemListTop) itemListTop++;
            refreshMenu();
        }
        if (leftSoftKeyHit || isKeyHit(keys, 262168) || confirmHit || prevConfirmHit || nextConfirmHit) {
            // Order of checks: a full unit count refuses bonuses below 11. Entries 11 and 12 each
            // unlock one slot, from -1 to 0, and an already unlocked slot shows message 92. Other
            // entries buy a bonus. Every purchase path calls spendCoins only after the balance at
            // entry 48 covers the cost.
            int bonusCost = commandCost(selectedBonus);
            if (countUnits() == animData[0] && selectedBonus < 11) {
                showMessage(strings[91], 0, false);
                return;
            }
            if (selectedBonus >= 11) {
                if (selectedBonus == 11) {
                    if (unlockFlags[itemBase - 3] == -1) {
                        if (unlockFlags[48] >= bonusCost) {
                            spendCoins(bonusCost);
                            unlockFlags[itemBase - 3] = 0;
                            refreshMenu();
                        } else {
                            showMessage(strings[90], 0, false);
                        }
                    } else {
                        showMessage(strings[92], 0, false);
                    }
                } else if (selectedBonus == 12) {
                    if (unlockFlags[itemBase - 2] == -1) {
                        if (unlockFlags[48] >= bonusCost) {
                            spendCoins(bonusCost);
                            unlockFlags[itemBase - 2] = 0;
                            refreshMenu();
                        } else {
                            showMessage(strings[90], 0, false);
                        }
                    } else {
                        showMessage(strings[92], 0, false);
                    }
                }
                return;
            }
            if (unlockFlags[48] >= bonusCost) {
                // The bought bonus flags slot baseRow - 7, so baseRow 20 writes unlockFlags[13].
                // bonusActive then blocks further shop input.
                int slot = baseRow - 16 + 9;
                unlockFlags[slot] = 1;
                waitTimer = 0;
                spendCoins(bonusCost);
                bonusLevel = bonusLevelFor(selectedBonus);
                bonusActive = true;
                refreshMenu();
                return;
            }
            showMessage(strings[90], 0, false);
        }
        return;
    }

    // --- Mini-game choice (state -3) ---
    if (state == -3) {
        if (rightSoftKeyHit) { autoAdvance = false; selectLevel(-1); return; }
        if (exitRequested) return;

        boolean prevHit = false;
        boolean nextHit = false;
        boolean confirmHit = false;
        boolean prevConfirmHit = false;
        boolean nextConfirmHit = false;
        if (isKeyHit(keys, 97)) {
            prevHit = isPlayButtonHit();
            nextHit = isNextButtonHit();
            confirmHit = isCenterButtonHit();
            prevConfirmHit = isLeftButtonHit();
            nextConfirmHit = isRightButtonHit();
        }
        if (prevConfirmHit) prevHit = true;
        if (nextConfirmHit) nextHit = true;
        if (isKeyHit(keys, 262144)) moveCursor(3);
        if (isKeyHit(keys, 262148)) moveCursor(1);
        if (isTouchZone(2)) moveCursor(3);
        if (isTouchZone(3)) moveCursor(1);
        if (isKeyHit(keys, 262152) || prevHit) {
            scrollImpulse = -100000;
            selectedBonus--;
            if (selectedBonus < 0) selectedBonus = 2;
            refreshSubmenu();
        }
        if (isKeyHit(keys, 262156) || nextHit) {
            scrollImpulse = 100000;
            selectedBonus++;
            if (selectedBonus > 2) selectedBonus = 0;
            refreshSubmenu();
        }
        if (leftSoftKeyHit || isKeyHit(keys, 262168) || confirmHit || prevConfirmHit || nextConfirmHit) {
            // Choice n is open only while n < costs[starCount]. With that value at 2, choices 0
            // and 1 can be bought and choice 2 shows message 211. A paid choice passes -4, -5 or
            // -6 to selectLevel for choices 0, 1 and 2.
            int actionCost = costs[selectedBonus + 4];
            if (selectedBonus <= costs[starCount] - 1) {
                if (unlockFlags[48] >= actionCost) {
                    spendCoins(actionCost);
                    selectLevel(-4 - selectedBonus);
                } else {
                    showMessage(strings[90], 0, false);
                }
                return;
            }
            showMessage(strings[211], 0, false);
        }
        return;
    }

    // --- State -4 ---
    if (state == -4) {
        if (rightSoftKeyHit) { updateButtons(); return; }
        return;
    }

    // --- Three-in-a-row draw (state -5) ---
    if (state == -5) {
        if (rightSoftKeyHit) { updateButtons(); return; }

        boolean tapped = false;
        if (isKeyHit(keys, 97)) tapped = true;

        // Each press reveals one more symbol. Screen 11 is requested once the revealed ones
        // differ, and screen 9 is requested otherwise while fewer than 3 are shown. At step 3,
        // three equal symbols save stars and coins and start the reward. Any mismatch clears the
        // flags and lets the player stay.
        if (leftSoftKeyHit || isKeyHit(keys, 262168) || tapped) {
            if (sequenceStep == 1 && sequence[0] != sequence[1]
                    || sequenceStep == 2 && (sequence[0] != sequence[1] || sequence[0] != sequence[2])) {
                requestScreen(11, -1);
            } else if (sequenceStep < 3) {
                requestScreen(9, -1);
            }
            sequenceStep++;
            if (sequenceStep == 3) {
                bossState = 2;
                waitTimer = 0;
                if (sequence[0] == sequence[1] && sequence[0] == sequence[2]) {
                    savedStars = earnedStars;
                    savedCoins = unlockFlags[48];
                    exitRequested = true;
                    rewardPending = true;
                    startCounter();
                    return;
                }
                exitRequested = false;
                resetFlags();
            }
        }
        return;
    }

    // --- Direction pad sequence (state -6); the general handling below still runs ---
    if (state == -6) {
        if (rightSoftKeyHit) { updateButtons(); return; }

        boolean padTop = false;
        boolean padBottom = false;
        boolean padLeft = false;
        boolean padRight = false;
        if (isKeyHit(keys, 97)) {
            // The four arms of the on-screen pad surround the point (400, 240): vertical arms span
            // x 370 to 430 and horizontal arms span y 210 to 270.
            if (pointerX >= 370 && pointerX <= 430 && pointerY >= 268 && pointerY <= 414) padBottom = true;
            if (pointerX >= 370 && pointerX <= 430 && pointerY >= 66 && pointerY <= 212) padTop = true;
            if (pointerX >= 226 && pointerX <= 372 && pointerY >= 210 && pointerY <= 270) padLeft = true;
            if (pointerX >= 428 && pointerX <= 574 && pointerY >= 210 && pointerY <= 270) padRight = true;
        }
        // Directions are coded 0 top, 1 right, 2 bottom and 3 left, and padFrame gets 248 +
        // direction. If several are hit in one frame, the last check wins, so left overrides the
        // others.
        if (inputEnabled && bossState == 1) {
            int direction = -1;
            if (isKeyHit(keys, 262144) || padTop) {
                direction = 0;
                padFrame = 248;
                waitTimer = 0;
            }
            if (isKeyHit(keys, 262156) || padRight) {
                direction = 1;
                padFrame = 249;
                waitTimer = 0;
            }
            if (isKeyHit(keys, 262148) || padBottom) {
                direction = 2;
                padFrame = 250;
                waitTimer = 0;
            }
            if (isKeyHit(keys, 262152) || padLeft) {
                direction = 3;
                padFrame = 251;
                waitTimer = 0;
            }
            // A match advances sequenceStep, and reaching sequenceLength ends the game with a
            // reward. A single wrong direction ends it at once with screen 11 and cleared flags.
            if (direction != -1) {
                if (sequence[sequenceStep] == direction) {
                    requestScreen(10, -1);
                    sequenceStep++;
                    if (sequenceStep == sequenceLength) {
                        savedStars = earnedStars;
                        savedCoins = unlockFlags[48];
                        exitRequested = true;
                        startCounter();
                        bossState = 2;
                        rewardPending = true;
                        waitTimer = 0;
                    }
                } else {
                    requestScreen(11, -1);
                    bossState = 2;
                    resetFlags();
                    exitRequested = false;
                    waitTimer = 0;
                }
            }
        }
    } else if (gameMode == 1 && actionPhase > 0) {
        // --- Action selection popup ---
        if (actionPhase == 2) {
            // Phase 2: choose the target cell
            boolean keyMoved = false;
            boolean sameCellSelect = false;
            if (isKeyHit(keys, 97)) {
                byte prevCol = cursorCol;
                byte prevRow = cursorRow;
                updateCursorFromPointer();
                if (cursorCol == prevCol && cursorRow == prevRow) {
                    sameCellSelect = true;
                } else {
                    // The pending edit is flushed before each move, so it lands on the cell being
                    // left. addOrSelectUnit then runs on the new cell.
                    flushCursorEdit();
                    addOrSelectUnit();
                    keyMoved = true;
                }
            }
            // The else-if chain lets only one direction act per frame. Codes 131088 to 131094 move
            // diagonally with both offsets at ±1.
            if (isKeyHit(keys, 262144)) {
                flushCursorEdit();
                moveGridCursor(0, -1);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 262148)) {
                flushCursorEdit();
                moveGridCursor(0, 1);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 262152)) {
                flushCursorEdit();
                moveGridCursor(-1, 0);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 262156)) {
                flushCursorEdit();
                moveGridCursor(1, 0);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 131090)) {
                flushCursorEdit();
                moveGridCursor(1, -1);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 131094)) {
                flushCursorEdit();
                moveGridCursor(1, 1);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 131088)) {
                flushCursorEdit();
                moveGridCursor(-1, -1);
                addOrSelectUnit();
                keyMoved = true;
            } else if (isKeyHit(keys, 131092)) {
                flushCursorEdit();
                moveGridCursor(-1, 1);
                addOrSelectUnit();
                keyMoved = true;
            }
            // Confirming closes the action. In state 1 it also starts the end of the turn, with
            // turnTimer and waitTimer both set to baseDelay.
            if (leftSoftKeyHit || isKeyHit(keys, 262168) || sameCellSelect) {
                resetCursor();
                dirty2 = true;
                if (state == 1) {
                    turnEnding = true;
                    turnTimer = baseDelay;
                    waitTimer = turnTimer;
                }
            }
            // Runs after the confirm handling, so a move and a confirm in the same frame still
            // refresh the selection.
            if (keyMoved) updateSelection();
        } else {
            // Phase 1: action list, left/right navigate
            if (isKeyHit(keys, 262152)) {
                moveSelectionPrev();
            }
            if (isKeyHit(keys, 262156)) {
                moveSelectionNext();
            }
            boolean zoneTouch = false;
            if (isKeyHit(keys, 97)) {
                // Taps on the 27 px strip from x 387 to 413 confirm. Taps left of it select the
                // previous action and taps right of it the next one.
                if (pointerX >= 387 && pointerX <= 413) {
                    zoneTouch = true;
                } else if (pointerX < 387) {
                    moveSelectionPrev();
                } else if (pointerX > 413) {
                    moveSelectionNext();
                }
            }
            if (leftSoftKeyHit || isKeyHit(keys, 262168) || zoneTouch) {
                // Actions 6 to 8 need a target cell, so they open phase 2 with the targets
                // cleared. Every other action finishes at once.
                if (selectedBonus >= 6 && selectedBonus < 9) {
                    // These actions need a target: go to phase 2
                    actionPhase = 2;
                    targetRow = -1;
                    targetCol = -1;
                    targetLevel = -1;
                    addOrSelectUnit();
                } else {
                    addOrSelectUnit();
                    resetCursor();
                    dirty2 = true;
                    if (state == 1) {
                        turnEnding = true;
                        turnTimer = baseDelay;
                        waitTimer = turnTimer;
                    }
                }
            }
        }
        // The right soft key backs out one phase and flushes any pending cell edit when leaving
        // phase 2. Reaching phase 0 forces a redraw.
        if (rightSoftKeyHit) {
            if (actionPhase == 2) { flushCursorEdit(); }
            actionPhase--;
            if (actionPhase == 0) dirty2 = true;
        }
        return;
    }

    // --- Default: board editing or grid navigation ---
    if (rightSoftKeyHit) {
        if (gameMode == 2 && editState == 4) {
            editState = 2;
            popupVisible = false;
            dirty2 = true;
            return;
        }
        updateButtons();
        return;
    }
    // Becomes true only when a board tap moves the cursor through updateCursorFromPointer. It then
    // triggers the advance or drop at the end.
    boolean pointerActed = false;
    if (editState == 5 && (leftSoftKeyHit || isKeyHit(keys, 262168))) {
        popupVisible = false;
        dirty2 = true;
        editState = 2;
    }
    // In edit mode, confirming in edit state 4 closes the popup, sets the score to zero and resets
    // the level.
    if (gameMode == 2 && editState == 4 && (leftSoftKeyHit || isKeyHit(keys, 262168))) {
        popupVisible = false;
        dirty2 = true;
        baseScore = 0;
        resetLevel();
    } else if (gameMode == 2 && editState == 1 && leftSoftKeyHit) {
        editState = 2;
        popupVisible = false;
        dirty2 = true;
    } else if (!isKeyHit(keys, 262168) && (!isKeyHit(keys, 97) || isLeftSoftKeyTouched() || isRightSoftKeyTouched())) {
        if (isKeyHit(keys, 262144)) moveGridCursor(0, -1);
        else if (isKeyHit(keys, 262148)) moveGridCursor(0, 1);
        else if (isKeyHit(keys, 262152)) moveGridCursor(-1, 0);
        else if (isKeyHit(keys, 262156)) moveGridCursor(1, 0);
        else if (isKeyHit(keys, 131090)) moveGridCursor(1, -1);
        else if (isKeyHit(keys, 131094)) moveGridCursor(1, 1);
        else if (isKeyHit(keys, 131088)) moveGridCursor(-1, -1);
        else if (isKeyHit(keys, 131092)) moveGridCursor(-1, 1);
        else if (gameMode == 1 && leftSoftKeyHit) {
            // The action list opens only after the battle is over with units left, and never in
            // state 2. selectedBonus starts at 10 so the next step lands on the first entry.
            if (battleOver && countUnits() > 0 && state != 2) {
                if (actionPhase == 0) {
                    dirty2 = true;
                    actionPhase = 1;
                    selectedBonus = 10;
                    moveSelectionNext();
                }
            } else if (state == 2 && undoUnit != -1) {
                // Restore the saved board
                for (int i = 0; i < 80; i++) {
                    cellValues[i] = savedCellValues[i];
                    cellExtras[i] = savedCellExtras[i];
                    cellOwners[i] = savedCellOwners[i];
                    animTable[i] = savedAnimTable[i];
                    cellTypes[i] = savedCellTypes[i];
                }
                currentUnit = undoUnit;
                collected--;
                if (!battleOver) moveCount--;
                undoUnit = -1;
                baseScore = savedScore;
                bestScore = baseScore;
            }
            if (state == 2) dirty2 = true;
        }
    } else if (gameMode == 2) {
        if (editState == 1) {
            editState = 2;
            popupVisible = false;
            dirty2 = true;
        }
    } else if (gameMode == 1 && comboWindow == 0 && attackCount == 0) {
        if (isKeyHit(keys, 97) && !(pointerActed = updateCursorFromPointer())) {
            updateSelection();
        }
        if (!pointerActed) clearSelection();
    }
    // Key 82 or a board tap acts only in mode 1 once nothing is animating or falling. In state 1
    // it starts the turn end and stops auto play. In other states it requests a drop.
    if ((isKeyHit(keys, 82) || pointerActed) && !animating && !fallPending && gameMode == 1) {
        if (state == 1) {
            advanceRequested = true;
            autoPlay = false;
            hintVisible = false;
            dirty2 = true;
            turnEnding = true;
            turnTimer = baseDelay;
            waitTimer = turnTimer;
            return;
        }
        dropRequested = true;
    }
}

/**
 * Returns the size of icon 0 to 22 as width << 16 | height, and 0 for any other icon. Icons 0
 * and 1 share a size.
 */
private static int iconSize(int icon) {
    // A caller takes the width with >> 16 and the height with & 0xFFFF. The 0 returned for an
    // unknown icon gives 0 for both.
    switch (icon) {
        case 0: return 5636182;
        case 1: return 5636182;
        case 2: return 5767236;
        case 3: return 5898306;
        case 4: return 5636160;
        case 5: return 6553676;
        case 6: return 4325446;
        case 7: return 4849740;
        case 8: return 6029396;
        case 9: return 4587590;
        case 10: return 6422600;
        case 11: return 5242964;
        case 12: return 4456524;
        case 13: return 4194376;
        case 14: return 4587596;
        case 15: return 4849732;
        case 16: return 5242952;
        case 17: return 4587590;
        case 18: return 4849736;
        case 19: return 4194378;
        case 20: return 5111886;
        case 21: return 4194372;
        case 22: return 3932228;
        default: return 0;
    }
}


}
