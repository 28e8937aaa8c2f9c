package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngCrcTable;
    private static int pngDataLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4096];
    private static int pngChunkLength;
    private static int pngReadPos = 0;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Graphics bufferGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int scrollX;
    private static int scrollY;
    private static short[] sineTable;
    private static byte[] waveParams;
    private static int flashStartTime;
    private static int flashColor;
    private static int flashIntensity;
    private static int flashType;
    private static int timerReset;
    private static byte replacedType;
    private static byte placedX;
    private static byte placedY;
    private static byte specialKind;
    private static boolean demoMode;
    private static int matchCount;
    private static int failedMoveCount;
    private static int recordMatchCount;
    private static int recordFailedCount;
    private static byte bestCombo;
    private static int tickCounter;
    private static boolean clearAnimation;
    private static boolean alternateFlag;
    private static boolean boardChanged;
    private static byte sessionBestCombo;
    private static boolean levelUnlocked;
    private static byte difficulty;
    private static byte unlockedLevel;
    private static int timeLeft;
    private static int timeMax;
    private static int bonusTimer;
    private static boolean roundComplete;
    private static int currentScore;
    private static int savedScore;
    private static int swapProgress;
    private static int blastTimer;
    private static byte blastX;
    private static byte blastY;
    private static byte cursorX;
    private static byte cursorY;
    private static byte animationState;
    private static int stateTimer;
    private static int stateTimerStart;
    private static byte gemCount;
    private static byte savedGemCount;
    private static byte[] cellGem;
    private static byte[] savedCellGem;
    private static byte[] blastCells;
    private static byte[] columnWobble;
    private static byte[] swapTargets;
    private static int[] gemX;
    private static int[] gemY;
    private static byte[] gemType;
    private static byte[] gemState;
    private static int[] savedGemX;
    private static int[] savedGemY;
    private static byte[] savedGemType;
    private static byte[] savedGemState;
    private static int gameMode;
    private static int[] particleLife;
    private static boolean specialPending;

    // Turns the gem under the cursor into a special gem, or creates a new one if the cell is empty.
    private static void placeSpecialGem() {
        // A cell index is column + row*8, so the board is 8 columns by 10 rows (80 cells); cellGem
        // holds a gem slot or a negative value for an empty cell.
        if (cellGem[cursorX + (cursorY << 3)] > -1) {
            byte gem = cellGem[cursorX + (cursorY << 3)];
            placedX = cursorX;
            placedY = cursorY;
            // replacedType keeps the old type so the special can be undone; -1 below marks that
            // the gem was newly created.
            replacedType = gemType[gem];
            // Special gem types start at 6; types 0 to 5 are ordinary gems.
            gemType[gem] = (byte) (6 + specialKind);
            return;
        }
        // The new gem takes the slot at gemCount, so the gem arrays must have room for one more
        // entry; with 80 cells and one gem per cell, gemCount stays at most 80.
        gemType[gemCount] = (byte) (6 + specialKind);
        gemState[gemCount] = 0;
        // Gem positions are fixed point with 12 fractional bits: one cell is 4096, so column 3 is
        // stored as 12288.
        gemX[gemCount] = cursorX << 12;
        gemY[gemCount] = cursorY << 12;
        cellGem[cursorX + (cursorY << 3)] = gemCount;
        gemCount++;
        placedX = cursorX;
        placedY = cursorY;
        replacedType = -1;
    }

    /**
     * Draws every gem with its current animation offset, then the clearing tiles and the blast
     * ring. Screen x is always based at 23 plus a 1 pixel inset; the left argument is never read.
     */
    private static void drawGems(int left, int top) {
        int offsetX = 0;
        int offsetY = 0;
        for (int gem = 0; gem < gemCount; gem++) {
            boolean shaking = false;
            if (animationState == 0) {
                int time;
                // Each gem starts its wave 20 ticks after the previous one, so gem 5 begins at
                // stateTimer 100.
                if ((time = stateTimer - gem * 20) < 0) {
                    time = 0;
                }
                int delayedTime;
                if ((delayedTime = time - 128) < 0) {
                    delayedTime = 0;
                }
                // waveParams[8] selects the axes: 1 for x only, 2 for y only, 3 for both.
                if (waveParams[8] == 1 || waveParams[8] == 3) {
                    // The sine table has 512 entries, hence the 0x1ff mask. The amplitude grows
                    // with time*24/1600, so at time 800 it is 12, and the product is scaled down
                    // by 2^14.
                    offsetX = (waveParams[0] * sineTable[time / waveParams[1] & 0x1ff] * (time * 24 / 1600) >> 14)
                            + (waveParams[2] * sineTable[time / waveParams[3] & 0x1ff] * (time * 24 / 1600) >> 14);
                }
                if (waveParams[8] == 2 || waveParams[8] == 3) {
                    // Vertical motion uses delayedTime, starting 128 ticks after the horizontal
                    // motion.
                    offsetY = (waveParams[4] * sineTable[delayedTime / waveParams[5] & 0x1ff] * (time * 24 / 1600) >> 14)
                            + (waveParams[6] * sineTable[delayedTime / waveParams[7] & 0x1ff] * (time * 24 / 1600) >> 14);
                }
                // Gems still moving within their first 500 ticks are drawn with the highlight
                // sprite.
                if ((offsetX != 0 || offsetY != 0) && time < 500) {
                    shaking = true;
                }
            } else if (animationState == 2 && stateTimer < 1000) {
                if (clearAnimation) {
                    int signX = 1;
                    int signY = 1;
                    if (gem % 4 == 0) {
                        signY = -1;
                    } else if (gem % 4 == 2) {
                        signX = -1;
                    } else if (gem % 4 == 3) {
                        signX = -1;
                        signY = -1;
                    }
                    // Gems scatter diagonally; gem%4 picks the quadrant and gem%3+1 the speed. At
                    // stateTimer 500 the base shift is (500<<3)*24/1000 = 96 pixels, times 1 to 3.
                    offsetX = (1000 - stateTimer << 3) * 24 / 1000 * (gem % 3 + 1) * signX;
                    offsetY = (1000 - stateTimer << 3) * 24 / 1000 * (gem % 3 + 1) * signY;
                } else {
                    // This loop runs once for each gem drawn and removes gems from cells in order,
                    // one cell every 12 ticks, so removeGem changes gemCount while the outer loop
                    // is still running.
                    for (int cell = 0; cell < 80; cell++) {
                        if (cellGem[cell] > -1 && 1000 - stateTimer > cell * 12) {
                            removeGem(cell, 1);
                        }
                    }
                }
            }
            if (gemType[gem] != -1) {
                int highlight = 0;
                if (hasFlag(gem, 8) || shaking) {
                    // Specials use a highlight offset of 11 and ordinary gems an offset of 6,
                    // matching how far apart their lit and plain sprites are.
                    if (gemType[gem] >= 6) {
                        highlight = 11;
                    } else {
                        highlight = 6;
                    }
                }
                int sprite;
                if (gemType[gem] >= 6) {
                    // Special sprites start at 166 and ordinary gem sprites at 201; the switches
                    // in resolveCursorMatch depend on this layout.
                    sprite = 166 + (gemType[gem] - 6) + highlight;
                } else {
                    sprite = 201 + gemType[gem] + highlight;
                }
                // During a swap, the gem slides toward swapTargets[cell]. At swapProgress 300 a
                // one-column move gives 24*300*4096/600 >> 12 = 12 pixels, half a cell.
                if (swapProgress > 0) {
                    for (byte cell = 0; cell < 80; cell++) {
                        if (cellGem[cell] == gem) {
                            int targetColumn = swapTargets[cell] % 8;
                            int targetRow = swapTargets[cell] / 8;
                            int column = cell % 8;
                            int row = cell / 8;
                            int deltaColumn = targetColumn - column;
                            int deltaRow = targetRow - row;
                            // This overwrites any wave or scatter offset computed above.
                            offsetX = 24 * swapProgress * (deltaColumn << 12) / 600 >> 12;
                            offsetY = 24 * swapProgress * (deltaRow << 12) / 600 >> 12;
                            break;
                        }
                    }
                }
                // Columns with a positive wobble sway as a sine wave, each row 50 ticks behind the
                // one above. This does not run in mode 2 or while a swap is in progress.
                if (animationState == 1 && gameMode != 2 && swapProgress == 0) {
                    int column = gemX[gem] / 4096;
                    int row = gemY[gem] / 4096;
                    byte wobble;
                    if ((wobble = columnWobble[column]) > 0) {
                        offsetX = wobble * sineTable[(tickCounter - row * 50) * 3 & 0x1ff] * 24 / 375000;
                    } else {
                        offsetX = 0;
                    }
                }
                // Anchor 20 is the standard top-left anchor (TOP | LEFT).
                drawSprite(sprite, (gemX[gem] * 24 >> 12) + 1 + 23 + offsetX, (gemY[gem] * 24 >> 12) + 1 + top + offsetY, 20, 0);
            }
        }
        if (animationState == 2 && clearAnimation && gameMode != 2) {
            int tileOffsetX = 0;
            int tileOffsetY = 0;
            for (int cell = 0; cell < 80; cell++) {
                // Empty cells are filled in with tiles, one cell every 12 ticks, in the clear
                // animation's last 2500 ticks.
                if (cellGem[cell] <= -1 && 2500 - stateTimer >= cell * 12) {
                    if (stateTimer < 1000) {
                        int signX = 1;
                        int signY = 1;
                        if (cell % 4 == 0) {
                            signY = -1;
                        } else if (cell % 4 == 2) {
                            signX = -1;
                        } else if (cell % 4 == 3) {
                            signX = -1;
                            signY = -1;
                        }
                        tileOffsetX = (1000 - stateTimer << 3) * 24 / 1000 * (cell % 3 + 1) * signX;
                        tileOffsetY = (1000 - stateTimer << 3) * 24 / 1000 * (cell % 3 + 1) * signY;
                    }
                    int frame;
                    // Frame is capped at 0, so this always draws sprite 78 or an earlier one while
                    // the tile is still appearing.
                    if ((frame = (2500 - stateTimer - cell * 12) / 70) > 0) {
                        frame = 0;
                    }
                    drawSprite(frame + 78, cell % 8 * 24 + 23 + 1 + tileOffsetX, cell / 8 * 24 + top + 1 + tileOffsetY, 20, 0);
                }
            }
        }
        if (blastTimer > 0) {
            boolean anyLeft = false;
            for (int cell = 0; cell < 80; cell++) {
                if (blastCells[cell] > -1) {
                    anyLeft = true;
                    int column = cell % 8;
                    int row = cell / 8;
                    int x = column * 24 + 23 + 1;
                    int y = row * 24 + top + 1;
                    int distanceSquared;
                    int target;
                    // The squared distance is shifted left 8, and Newton's method on target<<8
                    // gives the distance with 8 fractional bits. For a distance squared of 4, the
                    // value settles near 512, which is 2.0.
                    int root = target = (distanceSquared = (blastX - column) * (blastX - column) + (blastY - row) * (blastY - row)) << 8;
                    // Newton iteration for the distance to the blast centre
                    while (true) {
                        // Prevents division by zero when the cell is the blast centre itself.
                        if (root == 0) {
                            root = 1;
                        }
                        int next = root + (target << 8) / root >> 1;
                        // Stops once the estimate changes by less than one whole unit.
                        if (root - next < 256 && next - root < 256) {
                            // The blast expands outward at 55 ticks per cell: a cell at distance 2
                            // bursts once 110 ticks have passed since the blast began at 550.
                            if (550 - blastTimer > (next >> 8) * 550 / 10) {
                                spawnParticle((byte) 1, (x - 23 << 12) / 24, (y - top << 12) / 24, 0, 0, 0, 0);
                                blastCells[cell] = -1;
                                break;
                            }
                            drawSprite(201 + blastCells[cell], x, y, 20, 0);
                            break;
                        }
                        root = next;
                    }
                }
            }
            // The blast ends only when every cell has burst.
            if (!anyLeft) {
                blastTimer = 0;
            }
        }
    }

    /**
     * Handles a tap on the cursor cell. A move needs at least three connected gems or a special
     * gem; otherwise it counts as a failed move.
     */
    private static void resolveCursorMatch() {
        if (canMatch(cursorX, cursorY)) {
            int matches = countMatches(cursorX, cursorY, true);
            // Read before clearMatches, which removes this gem and may repack the slots.
            byte type = gemType[cellGem[cursorX + (cursorY << 3)]];
            if (matches >= 3 || type >= 6) {
                playSound(5, -1);
                // In mode 2 the whole board is saved before clearing so the move can be restored;
                // all 80 slots are copied regardless of gemCount.
                if (gameMode == 2) {
                    for (int i = 0; i < 80; i++) {
                        savedGemX[i] = gemX[i];
                        savedGemY[i] = gemY[i];
                        savedGemType[i] = gemType[i];
                        savedGemState[i] = gemState[i];
                        savedCellGem[i] = cellGem[i];
                    }
                    savedGemCount = gemCount;
                    savedScore = currentScore;
                }
                matchCount++;
                if (!demoMode) {
                    recordMatchCount++;
                }
                int comboBase = 2;
                // From difficulty 6, each gem colour gives a different combo base; ordinary types
                // 0 to 5 map to 201 to 206.
                if (difficulty >= 6) {
                    switch (type + 201) {
                        case 201:
                            comboBase = 3;
                            break;
                        case 202:
                            comboBase = 5;
                            break;
                        case 203:
                            comboBase = 4;
                            break;
                        case 204:
                            comboBase = 6;
                            break;
                        case 205:
                            comboBase = 8;
                            break;
                        case 206:
                            comboBase = 7;
                            break;
                        default:
                            break;
                    }
                }
                int combo = clearMatches(comboBase);
                flashStartTime = tickCounter;
                // The flash starts at combo 6 and its strength is capped at 10; for a combo of 8
                // the intensity is 3.
                if ((flashIntensity = combo - 5) > 10) {
                    flashIntensity = 10;
                }
                int sprite = type + 201;
                flashType = 0;
                // An ordinary gem sets the flash colour by its type. A special gem leaves this
                // switch at its default and is handled by the next switch, which also sets
                // flashType.
                switch (sprite) {
                    case 201:
                        flashColor = 16720435;
                        break;
                    case 202:
                        flashColor = 2293572;
                        break;
                    case 203:
                        flashColor = 3346943;
                        break;
                    case 204:
                        flashColor = 14544639;
                        break;
                    case 205:
                        flashColor = 16763921;
                        break;
                    case 206:
                        flashColor = 13378303;
                        break;
                    default:
                        break;
                }
                switch (type - 6 + 166) {
                    case 166:
                        flashColor = 16720435;
                        flashType = 3;
                        break;
                    case 167:
                        flashColor = 2293572;
                        flashType = 3;
                        break;
                    case 168:
                        flashColor = 3346943;
                        flashType = 3;
                        break;
                    case 169:
                        flashColor = 14544639;
                        flashType = 3;
                        break;
                    case 170:
                        flashColor = 16763921;
                        flashType = 3;
                        break;
                    case 171:
                        flashColor = 13378303;
                        flashType = 3;
                        break;
                    case 172:
                        flashColor = 16750865;
                        flashType = 3;
                        break;
                    case 173:
                        flashColor = 16750865;
                        flashType = 1;
                        break;
                    case 174:
                        flashColor = 16750865;
                        flashType = 2;
                        break;
                    default:
                        break;
                }
                // Special gems give half the combo as score, at least 1, and do not count toward
                // the best combo or banners.
                if (type >= 6) {
                    int points;
                    if ((points = combo / 2) < 1) {
                        points = 1;
                    }
                    addScore(points, -1, -1);
                    specialPending = false;
                } else {
                    if (combo > sessionBestCombo) {
                        sessionBestCombo = (byte) combo;
                    }
                    if (!demoMode && combo > bestCombo) {
                        bestCombo = (byte) combo;
                    }
                    int popupX = -1;
                    int popupY = -1;
                    if (gameMode != 2) {
                        boolean bannerShown = false;
                        // Banners are tested from the highest threshold down, so only one shows;
                        // popup coordinate 16384 is cell 4 in fixed point.
                        if (combo >= 40) {
                            showBanner(4, 86, 0);
                            bannerShown = true;
                        } else if (combo >= 30) {
                            showBanner(3, 85, 0);
                            bannerShown = true;
                        } else if (combo >= 20) {
                            showBanner(2, 84, 0);
                            bannerShown = true;
                        }
                        if (bannerShown) {
                            triggerEffect();
                            popupX = 16384;
                            popupY = 16384;
                        }
                    }
                    addScore(combo, popupX, popupY);
                    // Clearing every gem in mode 2 completes the puzzle. A new level is unlocked
                    // only outside demo mode and only when one remains.
                    if (gemCount == 0 && gameMode == 2) {
                        animationState = 2;
                        stateTimer = 1000;
                        if (!demoMode && unlockedLevel < levelCount(gameMode) - 1) {
                            levelUnlocked = true;
                        }
                        clearAnimation = true;
                    }
                    // In mode 5, a combo of 5 or more starts a bonus timer and a combo of 7 or
                    // more refills the time.
                    if (gameMode == 5) {
                        if (combo >= 5) {
                            bonusTimer = 2000;
                        }
                        if (combo >= 7) {
                            timeLeft = timeMax;
                        }
                    }
                    if (gameMode == 1) {
                        // In mode 1 the round completes on every second successful match, and the
                        // state timer restarts each time.
                        if (alternateFlag) {
                            roundComplete = true;
                        }
                        alternateFlag = !alternateFlag;
                        stateTimer = stateTimerStart = timerReset;
                    }
                }
                // Clearing the whole board outside mode 2 gives a bonus of 100.
                if (gemCount == 0 && gameMode != 2) {
                    addBonusScore(100, 16384, 16384);
                    showBanner(5, 87, 0);
                    triggerEffect();
                }
                if (gameMode == 2 || gameMode == 1) {
                    boardChanged = true;
                }
                return;
            }
            failedMoveCount++;
            if (!demoMode) {
                recordFailedCount++;
            }
        }
    }

    /**
     * Removes the gem in the given cell. Effect 1 makes a burst; effects 2 to 8 make a second
     * particle, and effects 3 to 8 also scatter six particles of kind effect+6. Any special gem
     * except sprites 173 and 174 always bursts.
     */
    private static void removeGem(int cell, int effect) {
        byte gem = cellGem[cell];
        byte type = gemType[gem];
        int sprite = -1;
        if (type >= 6) {
            sprite = type - 6 + 166;
        }
        if (effect == 1 || sprite <= 172 && sprite != -1) {
            spawnParticle((byte) 1, gemX[gem], gemY[gem], 0, 0, 0, 0);
        }
        if (effect == 2 || effect >= 3 && effect <= 8) {
            spawnParticle((byte) 2, gemX[gem], gemY[gem], 0, 0, 0, 0);
        }
        switch (effect) {
            case 3:
                for (int n = 0; n < 6; n++) {
                    // The particle speed is up to ±799 in each axis with a random sign. Because
                    // nextRandom's sign is not checked here, the result of % can itself be
                    // negative.
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 9, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[9] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 4:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 10, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[10] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 5:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 11, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[11] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 6:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 12, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[12] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 7:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 13, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[13] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 8:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    spawnParticle((byte) 14, gemX[gem], gemY[gem], speedX, speedY, nextRandom() % (particleLife[14] >> 2), nextRandom() % 3 + 1);
                }
                break;
            default:
                break;
        }
        // If the gem was the last slot, marking it -1 leaves that slot free once gemCount is
        // decremented.
        gemType[gem] = -1;
        // Move the last gem into the freed slot to keep the gem list packed
        if (gem < gemCount - 1) {
            gemX[gem] = gemX[gemCount - 1];
            gemY[gem] = gemY[gemCount - 1];
            gemType[gem] = gemType[gemCount - 1];
            gemState[gem] = gemState[gemCount - 1];
            // Only one cell refers to the moved slot, so the loop stops at the first match.
            for (int i = 0; i < 80; i++) {
                if (cellGem[i] == gemCount - 1) {
                    cellGem[i] = gem;
                    break;
                }
            }
        }
        gemCount--;
        // This is cleared last, because if this cell held the last slot, the loop above pointed it
        // back at the moved gem.
        cellGem[cell] = -1;
    }
}
