/*
 * Static state and per-frame update and paint routines for a scrolling level map, a bonus splash
 * and three bonus mini-games: drops caught by a paddle, a three-slot cycling wheel and a timed
 * symbol reveal. Update methods add frameDelta to the shared stateTimer and switch phase when it
 * passes a threshold. Paint methods read the same fields and draw into an 800x480 area through
 * clip rectangles. The map ties each level to five ints in levelTable and to a flag in
 * unlockFlags. The three mini-games share the costs tuning values and bossState, and each ends
 * through updateBonusResult.
 */
package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int frameCount;
    public static int tickCount;
    /**
     * ASCII bytes of the PNG chunk type names for the end and image-data chunks.
     */
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static boolean keyLatch = false;
    public static int loadStep = 0;
    public static int loadTotal = 0;
    public static int menuIndex;
    public static int scrollPos;
    public static int selection;
    public static int menuCount;
    public static int animTime;
    public static int lastTick;
    public static boolean paused;
    public static int touchState;
    public static int pointerX;
    /**
     * Text table read by fixed index, such as 45, 190, 212 and 213 here.
     */
    public static String[] strings = new String[214];
    public static boolean soundEnabled;
    public static Graphics graphics;
    public static boolean needsLayout;
    public static boolean hintShown;
    public static boolean introShown;
    public static boolean tutorialShown;
    public static boolean fullRedraw;
    public static int scoreValue;
    public static int highScore;
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int bonusPoints;
    public static int burstTimer;
    public static int menuHeight;
    public static byte animPhase;
    public static int menuSpacing;
    /**
     * Indexed with "& 511", so it must hold at least 512 entries; samples are scaled by 52/100000
     * to get a pixel offset.
     */
    public static short[] sineTable;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;
    public static byte editValue;
    public static byte editColumn;
    public static byte editRow;
    public static int viewX;
    public static int viewY;
    public static int viewHeight;
    public static int mapClipHeight;
    public static byte completingLevel;
    public static boolean exitRequested;
    public static boolean levelCleared;
    public static boolean clearBurstShown;
    public static boolean bonusActive;
    public static int panelX;
    public static int panelHeight;
    public static int panelWidth;
    public static int panelMargin;
    public static int flyStartX;
    public static int flyStartY;
    public static int flyEndX;
    public static int flyEndY;
    public static byte coinDisplay;
    public static byte coinDisplayTarget;
    public static byte coinsArrived;
    public static byte starDisplay;
    public static byte starDisplayTarget;
    public static int coinFlash;
    public static byte mapMode;
    public static int bonusLevel;
    public static byte previousBalance;
    public static byte previousExtra;
    public static byte currentLevel;
    public static byte selectedBonus;
    public static byte lastLevel;
    public static byte coinBalance;
    public static byte starsBefore;
    public static byte starCount;
    /**
     * Camera scroll in fixed point with 8 fractional bits; ">> 8" gives pixels.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int playerMapX;
    public static int playerMapY;
    public static boolean autoAdvance;
    /**
     * One flag per map level (0..47), with slot 48 read as an extra count; the mini-games read
     * slot 56 - state as their difficulty step.
     */
    public static byte[] unlockFlags;
    public static int frameDelta;
    public static byte dialogDepth;
    public static boolean messageShowing;
    public static boolean bossDefeated;
    public static byte resultStage;
    public static int lastScore;
    public static int stateTimer;
    public static byte itemCount;
    /**
     * Grid cells eight to a row, addressed column + row * 8; each holds an index into slotValues,
     * or -1 when empty.
     */
    public static byte[] gridSlots;
    public static byte[] slotValues;
    public static int state;
    /**
     * Five ints per level: slot 0 is the kind, slot 1 the coin value, slots 3 and 4 the map column
     * and row.
     */
    public static int[] levelTable;
    /**
     * Tuning values: 12 to 19 drive the drop game, 22 to 24 the slot interval.
     */
    public static int[] costs;
    public static int[] rowCounts;
    /**
     * 224 map tiles laid out as 28 columns by 8 rows.
     */
    public static byte[] mapTiles;
    /**
     * In the drop game this is the paddle centre in 1/65536 of the track; in the slot game it is
     * the count of slots already stopped.
     */
    public static int playerPos;
    public static int[] dropX;
    public static int[] dropY;
    public static byte[] enemyKind;
    public static byte dropCount;
    public static int catchesLeft;
    public static int dropsLeft;
    public static byte bossState;
    public static byte[] sequence;
    public static byte symbolCount;
    public static int symbolInterval;
    public static boolean revealDone;
    public static int revealFrame;
    public static int prizeCount;
    public static int cameraOffset;
    public static boolean menuRefreshPending;
    public static boolean finalLevelOpen;
    public static int panelTop;
    public static int panelBottom;

    /**
     * Runs the map phases in order: the exit countdown, then the clear countdown, then easing of
     * camera and marker toward the current level.
     */
    private static void updateMapMotion() {
        // Refreshes cameraOffset and the clip height before anything below reads them.
        updateViewport();
        // The exit phase returns early every frame, so no camera or marker motion runs while it
        // lasts.
        if (exitRequested) {
            fullRedraw = true;
            stateTimer += frameDelta;
            if (stateTimer >= 2000) {
                moveMenuDown();
                layoutLevels(false);
            }
            return;
        }
        if (levelCleared) {
            fullRedraw = true;
            stateTimer += frameDelta;
            if (stateTimer >= 2000 && !clearBurstShown) {
                clearBurstShown = true;
                // The explosion sits at the cleared level's cell centre in screen pixels, shifted
                // by 19, then scaled by 4096/30. Example: column 3, camera 0 gives 163, and (163
                // << 12) / 30 = 22254.
                spawnExplosion((byte) 1, (levelTable[currentLevel * 5 + 3] * 52 + 26 - (cameraTargetX >> 8) - 19 << 12)
                        / 30, (levelTable[currentLevel * 5 + 4] * 40 + 20 + cameraOffset - (cameraTargetY >> 8) - 12
                        << 12) / 30, 0, 0, 0, 0);
            }
            // At 3000 the clear phase ends and the map is laid out again for the next level;
            // clearBurstShown is not reset here.
            if (stateTimer >= 3000) {
                levelCleared = false;
                currentLevel++;
                layoutLevels(false);
            }
            return;
        }
        // Positions are fixed-point with 8 fractional bits
        int targetCamX = levelTable[currentLevel * 5 + 3] * 52 + 26 << 8;
        // Cell centres are 52x40 pixel tiles plus half a tile. Example: column 2, row 1 gives (130
        // << 8, 60 << 8) = (33280, 15360).
        int targetCamY = levelTable[currentLevel * 5 + 4] * 40 + 20 << 8;
        int scrollTargetX = targetScrollX();
        int scrollTargetY = targetScrollY();
        int savedDelta = frameDelta;
        int divisor = 1;
        // During the mode-2 celebration the camera pans back to the origin at a third of the
        // normal speed, on the X axis only.
        if (mapMode == 2 && !messageShowing) {
            scrollTargetX = 0;
            scrollTargetY = 0;
            divisor = 3;
        }
        // The camera moves at a constant 50 fixed-point units per frameDelta unit, clamped so it
        // never overshoots. Example: frameDelta 20 moves 1000 units, about 3.9 pixels.
        if (cameraTargetX < scrollTargetX) {
            cameraTargetX += frameDelta * 50 / divisor;
            if (cameraTargetX > scrollTargetX)
                cameraTargetX = scrollTargetX;
        }
        if (cameraTargetX > scrollTargetX) {
            cameraTargetX -= frameDelta * 50 / divisor;
            if (cameraTargetX < scrollTargetX) {
                cameraTargetX = scrollTargetX;
                // Reaching the origin ends mode 2. If findRank gives a rank for lastScore, the
                // menu prompt is shown; otherwise six bonus points are set and action 5 is queued.
                if (mapMode == 2) {
                    mapMode = 0;
                    if (findRank(6, lastScore) > -1) {
                        showMenuPrompt(6, lastScore, true);
                    } else {
                        bonusPoints = 6;
                        setPendingAction(5);
                        markDirty();
                    }
                }
            }
        }
        if (cameraTargetY < scrollTargetY) {
            cameraTargetY += frameDelta * 50;
            if (cameraTargetY > scrollTargetY)
                cameraTargetY = scrollTargetY;
        }
        if (cameraTargetY > scrollTargetY) {
            cameraTargetY -= frameDelta * 50;
            if (cameraTargetY < scrollTargetY)
                cameraTargetY = scrollTargetY;
        }
        frameDelta = savedDelta;
        // The marker eases in proportion to the remaining gap, step = frameDelta * 50 * gap >> 12.
        // Example: frameDelta 20 closes about 24% of the gap per frame.
        if (playerMapX < targetCamX) {
            playerMapX += frameDelta * 50 * (targetCamX - playerMapX) >> 12;
            if (playerMapX > targetCamX)
                playerMapX = targetCamX;
        }
        if (playerMapX > targetCamX) {
            playerMapX -= frameDelta * 50 * (playerMapX - targetCamX) >> 12;
            if (playerMapX < targetCamX)
                playerMapX = targetCamX;
        }
        if (playerMapY < targetCamY) {
            playerMapY += frameDelta * 50 * (targetCamY - playerMapY) >> 12;
            if (playerMapY > targetCamY)
                playerMapY = targetCamY;
        }
        if (playerMapY > targetCamY) {
            playerMapY -= frameDelta * 50 * (playerMapY - targetCamY) >> 12;
            if (playerMapY < targetCamY)
                playerMapY = targetCamY;
        }
        // Menu items are rebuilt at most once, on the first frame after a request.
        if (menuRefreshPending) {
            updateMenuItems();
            menuRefreshPending = false;
        }
        // With three stars and no open dialog, message 66 is offered once; from mode 1 the text is
        // shown and the celebration mode 2 begins.
        if (starCount == 3 && !messageShowing && dialogDepth == 0) {
            showOnceMessage(66, -1);
            if (mapMode == 1) {
                showMessage(strings[190], 0, true);
                mapMode = 2;
            }
        }
        if (mapMode == 2) {
            // Spark positions cycle with animPhase: x steps through 600, 400 and 200, y through
            // 150 to 270 in 30-pixel steps. Phase 0 gives (600, 150).
            int burstX = 400 + (1 - animPhase % 3) * 200;
            int burstY = 240 - (3 - animPhase % 5) * 30;
            burstTimer += frameDelta;
            // A spark is spawned each time 900 units of frameDelta pass with no message open.
            if (burstTimer >= 900 && !messageShowing) {
                spawnSpark((byte) 15, 180, burstX, burstY);
                burstTimer = 0;
                animPhase++;
            }
        }
        // Screen 25 is requested on each exit or clear frame while the shown coin or star counter
        // still differs from its target.
        if ((exitRequested || levelCleared) && (coinDisplay != coinDisplayTarget || starDisplay != starDisplayTarget))
            requestScreen(25, -1);
    }

    /**
     * After 400 units the bonus stage is entered; bonusActive is cleared before enterStage, so
     * this fires only once.
     */
    private static void updateBonusIntro() {
        if (bonusActive) {
            fullRedraw = true;
            stateTimer += frameDelta;
            if (stateTimer >= 400) {
                requestScreen(9, -1);
                bonusActive = false;
                enterStage(bonusLevel, 1);
                advanceBonus();
            }
        }
    }

    /**
     * Draws the map: the tile grid, level icons with their animations, the player marker, the HUD
     * labels and the flying coins.
     */
    private static void paintMap() {
        if (fullRedraw)
            setBoundsFill(0, 0, 800, 480, 0x08C3F5, 0x0080EA, 64);
        // Tiles and icons are clipped to the map window that updateViewport sized.
        setClip(10, cameraOffset, 780, mapClipHeight);
        for (int tileIndex = 0; tileIndex < 224; tileIndex++) {
            // Tile 30, for example, sits at column 2, row 1, so x = 104 and y = 40 + cameraOffset,
            // each minus the camera; only tiles starting left of 800 are drawn.
            int tileX = tileIndex % 28 * 52 - (cameraTargetX >> 8);
            int tileY = tileIndex / 28 * 40 + cameraOffset - (cameraTargetY >> 8);
            if (tileX < 800)
                drawFrame(mapTiles[tileIndex] + 159, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);
        }
        // Level 47 is left out of the loop until finalLevelOpen is set.
        int tileCount = 48;
        if (!finalLevelOpen)
            tileCount--;
        int markerX = levelTable[currentLevel * 5 + 3] * 52 + 26 - (cameraTargetX >> 8) + 19;
        int markerY = levelTable[currentLevel * 5 + 4] * 40 + 20 - (cameraTargetY >> 8) - 24 + cameraOffset;
        // Counts cells of kind -1 met so far, the current cell included; the count offsets the
        // frame 216 background under each icon.
        int doneCount = 0;
        for (int cell = 0; cell < tileCount; cell++) {
            if (tileKindFor(cell) == -1)
                doneCount++;
            // A cell is skipped only when its flag is 1 and its kind is -1, unless it is the level
            // being completed during the first 2000 units of a clear.
            if (unlockFlags[cell] != 1 || tileKindFor(cell) != -1 || (completingLevel == cell && stateTimer <= 2000 && levelCleared)) {
                int icon = tileIconFor(cell);
                // Kind -1 cells switch to frame 151 while coinFlash is positive during a clear.
                if (tileKindFor(cell) == -1 && levelCleared && coinFlash > 0)
                    icon = 151;
                // Level 47 always uses frame 150 as its icon, whatever its kind.
                if (cell == 47) {
                    int px = levelTable[cell * 5 + 3] * 52 + 26 - (cameraTargetX >> 8);
                    int py = levelTable[cell * 5 + 4] * 40 + 20 + cameraOffset - (cameraTargetY >> 8);
                    if (px < 850)
                        drawFrame(216 + doneCount, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                    if (px < 850)
                        drawFrame(150, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    int px = levelTable[cell * 5 + 3] * 52 + 26 - (cameraTargetX >> 8);
                    int py = levelTable[cell * 5 + 4] * 40 + 20 + cameraOffset - (cameraTargetY >> 8);
                    if (px < 850)
                        drawFrame(216 + doneCount, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                    if (px < 850)
                        drawFrame(icon, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                // Open levels (flag 0 or below) of kind 0 or more get a six-frame loop, offset by
                // cell so neighbours are out of step. Example: animTime 900, cell 2 gives (900 +
                // 400) / 90 % 6 = 2, frame 155.
                if (unlockFlags[cell] <= 0 && tileKindFor(cell) > -1) {
                    int frame = (animTime + cell * 200) / 90 % 6;
                    int fx = levelTable[cell * 5 + 3] * 52 + 26 - (cameraTargetX >> 8) + 0;
                    int fy = levelTable[cell * 5 + 4] * 40 + 20 - 24 + cameraOffset - (cameraTargetY >> 8) - 12;
                    if (fx < 850)
                        drawFrame(153 + frame, fx, fy, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        // In mode 2 the overlays are drawn under the marker and HUD; otherwise they are drawn
        // last, on top.
        if (mapMode == 2) {
            drawOverlayLayer(0, 0, 0);
            drawOverlayLayer(0, 0, 1);
        }
        // The vertical offset is the sine sway minus a fixed sample at index 127. The sway index
        // moves 2/3 per animTime unit and wraps at 512, a period of 768 units.
        int lowBob = sineTable[127] * 52 / 100000;
        int sway = sineTable[(animTime << 1) / 3 & 511] * 52 / 100000;
        drawFrame(152, (playerMapX >> 8) - (cameraTargetX >> 8) + 0, (playerMapY >> 8) + cameraOffset + 0 + sway - lowBob
                - (cameraTargetY >> 8), Graphics.BOTTOM | Graphics.HCENTER, 0);
        // The clip goes back to full screen before the HUD, the title and the coin flights, which
        // lie outside the map window.
        setClip(0, 0, 800, 480);
        drawCursor(4);
        // Labels change only on a full redraw, and are right-aligned at (798, 57); level 47 uses a
        // grey fixed text.
        if (fullRedraw) {
            if (mapMode != 2) {
                if (currentLevel == 47) {
                    graphics.setColor(0x777777);
                    drawText(1024, strings[45], 798, 57, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.setColor(tileColorFor(levelTable[currentLevel * 5]));
                    drawText(1024, strings[tileLabelFor(currentLevel)], 798, 57, Graphics.TOP | Graphics.RIGHT);
                }
                // The coin cost is shown only for levels with a positive value whose flag is still
                // 0.
                if (levelTable[currentLevel * 5 + 1] > 0 && unlockFlags[currentLevel] == 0) {
                    int spare = 0;
                    drawNumber(levelTable[currentLevel * 5 + 1], 40, 59, Graphics.TOP | Graphics.LEFT, false, false);
                    drawFrame(1, 2, 73, Graphics.VCENTER | Graphics.LEFT, 0);
                }
            }
            drawHud();
        }
        drawTitle(markerX - 12, markerY);
        // Each spent coin flies over 1000 units, its start staggered by 1000 / n. Example: n = 4
        // at stateTimer 600 gives progress 1200, 700, 200 and -300, so three coins are in flight,
        // coinDisplay is -3, and none have arrived. With n at zero or below, the loop does not
        // run.
        if (levelCleared) {
            byte arrivedBefore = coinsArrived;
            coinDisplay = 0;
            coinsArrived = 0;
            for (int slot = 0; slot < previousBalance - coinBalance; slot++) {
                int progress;
                if ((progress = (stateTimer - slot * (1000 / (previousBalance - coinBalance))) * 2) > 0 && progress < 2000)
                    drawOrbitFrame(153, Graphics.VCENTER | Graphics.HCENTER, flyStartX, flyStartY, flyEndX - 18, flyEndY + 0,
                            progress, 2000, slot + currentLevel, 6);
                if (progress > 0)
                    --coinDisplay;
                if (progress >= 2000)
                    ++coinsArrived;
            }
            // Any new arrival since the last frame restarts the 60-unit flash.
            if (coinsArrived > arrivedBefore)
                coinFlash = 60;
        }
        if (mapMode != 2) {
            drawOverlayLayer(0, 0, 0);
            drawOverlayLayer(0, 0, 1);
        }
    }

    /**
     * While bonusActive, the bonus icon is animated over the same 400 units that updateBonusIntro
     * waits.
     */
    private static void paintBonusSplash() {
        if (fullRedraw)
            setBoundsFill(0, 0, 800, 480, 0xF9CF08, 0xF58F06, 64);
        drawCursor(3);
        drawHintBar(false);
        if (fullRedraw)
            drawHud();
        if (bonusActive) {
            // Example: rowCounts[0] = 6 and spin offset 2 give 400 - 81 + 54 - 13 = 360.
            int baseY = 400 - (rowCounts[0] >> 1) * 27 + getSpinOffset() * 27 - 13;
            int bottom;
            // mid is halfway between panelTop and the panel's bottom edge.
            int mid = (bottom = panelTop + panelHeight + panelBottom) + panelTop >> 1;
            drawOrbitFrame(226 + bonusLevel, Graphics.VCENTER | Graphics.LEFT, 387, mid, baseY, 15, stateTimer, 400, selectedBonus, 1);
        }
    }

    /**
     * In dialog mode nothing is painted except on a full redraw, so the text is drawn once per
     * redraw.
     */
    private static void paintDialog(boolean dialog) {
        if (dialog && !fullRedraw)
            return;
        if (fullRedraw)
            setBoundsFill(0, 0, 800, 480, 0xF9CF08, 0xF58F06, 64);
        drawCursor(2);
        if (!dialog)
            drawHintBar(false);
        if (fullRedraw)
            drawHud();
        if (dialog) {
            // The index works out to 201 - state; for example, state 0 picks strings[201].
            drawText(8195, strings[205 - (state - -4)], 400, panelTop - 15 + 10, Graphics.TOP | Graphics.HCENTER);
        } else {
            int bottom;
            drawTitle(400, (bottom = panelTop + panelHeight + panelBottom) + panelTop >> 1);
        }
    }

    /**
     * Only counts down the exit flag, which the drop game sets when all catches are made.
     */
    private static void updateLevelEnd() {
        if (exitRequested) {
            fullRedraw = true;
            stateTimer += frameDelta;
            if (stateTimer >= 2000)
                exitRequested = false;
        }
    }

    /**
     * Track height works out to 376 - panelTop, and the track top to panelTop + 40. Sixteen-bit
     * fractions are mapped onto a 240-pixel track starting at x 280.
     */
    private static void paintGauge() {
        int trackH = 480 - (panelTop - 15) - 36 - 10 - 72 - 1;
        int panelY = panelTop - 15 + 54 + 1;
        int barH;
        int half = (barH = costs[13] * 240 >> 16) >> 1;
        int playerX = playerPos * 240 >> 16;
        fillArea(242, panelY - 10, 225 + 64 + 26, trackH + 21 - 1);
        setClip(280, panelY, 240, trackH);
        for (int k = 0; k < dropCount; k++)
            drawFrame(226 + enemyKind[k], 280 + (dropX[k] * 240 >> 16), panelY + (dropY[k] * trackH >> 16), Graphics.VCENTER | Graphics.HCENTER, 0);
        graphics.setColor(0xFF0000);
        // The paddle is built from 29-pixel tiles clipped to its exact width, barH.
        setClip(playerX - half + 280, panelY, barH, trackH);
        for (int k = playerX - half; k < playerX + half; k += 29)
            drawFrame(261, k + 280, panelY + trackH - 14, Graphics.TOP | Graphics.LEFT, 0);
        setClip(280, panelY, 240, trackH);
        drawOverlayLayer(280, panelY, 1);
        setClip(0, 0, 800, 480);
    }

    private static void paintBonusFrame() {
        int top = panelTop - 15 + 54 + 85 + 1;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(231, top - 85 + 10, 350 - 12, 150);
        drawFrame(225, 400, top, Graphics.VCENTER | Graphics.HCENTER, 0);
        int need;
        // The same interval as updateWheelSlots, so the slide below lasts one symbol step.
        if ((need = costs[22] - unlockFlags[59 - state - 3] * costs[23]) < costs[24])
            need = costs[24];
        // This equals (stateTimer - need/2) * 81 / (need/2), so moving slots slide from 81 above
        // centre to 81 below over one interval. Example: need 400 at stateTimer 100 gives -40.
        int fill = ((((stateTimer - need) + (need >> 1)) * 162 >> 1) / (need >> 1));
        int innerTop = top - 54;
        graphics.setColor(0x444444);
        setClip(234, innerTop + 2, 330 + 3, 105);
        for (int k = 0; k < 3; k++) {
            int offsetY;
            // Stopped slots (index below playerPos) stay centred.
            if (playerPos > k)
                offsetY = 0;
            else
                offsetY = fill;
            drawFrame(sequence[k] + 248, 235 + k * 110 + 27 + 1, top + offsetY, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        setClip(0, 0, 800, 480);
        drawOverlayLayer(0, 0, 1);
    }

    private static void paintBonusIcons() {
        int rowY = panelTop - 15 + 45 + 118 + 1;
        if (stateTimer > 0) {
            // Example: symbolInterval 500 at stateTimer 1200 shows sequence[2]; the bounds check
            // blanks the centre once the index passes symbolCount.
            int index = stateTimer / symbolInterval;
            if (!revealDone) {
                if (index >= 0 && index < symbolCount)
                    drawFrame(sequence[index] + 248, 400, rowY, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else if (revealFrame != -1 && stateTimer < 800) {
                drawFrame(revealFrame, 400, rowY, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
        // Fixed frames framing the centre symbol on all four sides.
        drawFrame(10, 400, rowY + 43, Graphics.TOP | Graphics.HCENTER, 0);
        drawFrame(250, 400, rowY + 64, Graphics.TOP | Graphics.HCENTER, 0);
        drawFrame(9, 400, rowY - 43, Graphics.BOTTOM | Graphics.HCENTER, 0);
        drawFrame(248, 400, rowY - 64, Graphics.BOTTOM | Graphics.HCENTER, 0);
        drawFrame(10, 357, rowY, Graphics.VCENTER | Graphics.RIGHT, 1);
        drawFrame(251, 336, rowY, Graphics.VCENTER | Graphics.RIGHT, 0);
        drawFrame(9, 443, rowY, Graphics.VCENTER | Graphics.LEFT, 1);
        drawFrame(249, 464, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
        drawOverlayLayer(0, 0, 1);
    }

    private static void updateWheelSpin() {
        // Time stands still while a message is open, since stateTimer is not advanced.
        if (messageShowing)
            return;
        stateTimer += frameDelta;
        if (bossState == 2) {
            updateBonusResult();
            return;
        }
        // The reveal ends 400 units after the last symbol. Example: interval 500 and count 4 end
        // at 2400.
        if (stateTimer >= symbolInterval * symbolCount + 400 && !revealDone) {
            revealDone = true;
            showMessage(strings[213], 0, false);
        }
    }

    /**
     * Two steps, run after 1000 units. Step 0 picks screen 24 for three or more prizes, 25 for one
     * or two and 23 for none, and shows the message. Step 1 waits for the message to close, then
     * resets and returns to the level selection. Step 2 does nothing.
     */
    private static void updateBonusResult() {
        if (stateTimer >= 1000) {
            if (resultStage == 0) {
                if (prizeCount > 0) {
                    if (prizeCount >= 3)
                        requestScreen(24, -1);
                    else
                        requestScreen(25, -1);
                    // Example: prizeCount 2 inserts "20" into the text.
                    String text = new StringBuffer().append(prizeCount * 10).toString();
                    showMessage(replacePlaceholder(strings[212], text, 1), 0, true);
                } else {
                    requestScreen(23, -1);
                    showMessage(strings[93], 0, false);
                }
                resultStage = 1;
            } else if (resultStage == 1 && !messageShowing) {
                resetCounters();
                autoAdvance = false;
                stateTimer = 0;
                selectLevel(-3);
                resultStage = 2;
            }
        }
    }

    private static void updateEnemyField() {
        if (messageShowing)
            return;
        stateTimer += frameDelta;
        int trackHeight = 480 - (panelTop - 15) - 36 - 10 - 72 - 1;
        if (bossState == 2) {
            updateBonusResult();
            return;
        }
        // Horizontal and vertical drop positions are in 1/65536 of the track
        int span;
        // span is the paddle width in 1/65536 of the track; spawn x is kept half a width in from
        // each edge. Example: span 16384 gives x from 8192 up to 65536 - 8192.
        int half = (span = costs[13]) >> 1;
        int third;
        int sixth = (third = span / 3) >> 1;
        int spawnGap;
        // The gap shrinks by costs[18] per difficulty step, with costs[19] as the floor. Example:
        // 1500, 100 and 600 at step 3 give 1200.
        if ((spawnGap = costs[17] - unlockFlags[59 - state - 3] * costs[18]) < costs[19])
            spawnGap = costs[19];
        // At most 10 drops are live, and dropsLeft caps the total. Resetting stateTimer makes it
        // the time since the last spawn.
        if (stateTimer >= spawnGap && dropCount < 10 && dropsLeft > 0) {
            dropX[dropCount] = nextRandom() % (65536 - span) + half;
            // New drops start 1/16 of the track above its top.
            dropY[dropCount] = -4096;
            enemyKind[dropCount] = (byte) (nextRandom() % 6);
            dropCount++;
            dropsLeft--;
            stateTimer = 0;
        }
        int fallSpeed;
        // Fall speed grows with difficulty, capped at costs[16].
        if ((fallSpeed = costs[14] + unlockFlags[59 - state - 3] * costs[15]) > costs[16])
            fallSpeed = costs[16];
        for (int i = 0; i < dropCount; i++) {
            dropY[i] += frameDelta * fallSpeed;
            // A catch needs the drop below the catch line and within half a paddle of its centre.
            // Example: span 16384 and track 276 give 59321, using integer division left to right.
            if (dropY[i] >= 65536 - (third * 3 >> 1) * 130 / trackHeight * 29 / 18
                    && (playerPos >= dropX[i] - half) && (playerPos <= dropX[i] + half)) {
                spawnExplosion((byte) 1, (((dropX[i] * 240 >> 16) - 13) << 12) / 30,
                        (((dropY[i] * trackHeight >> 16) - 13) << 12) / 30, 0, 0, 0, 0);
                requestScreen(13, -1);
                catchesLeft--;
                // Shifts later drops down one slot, keeping the three arrays aligned and in order.
                for (int shift = i; shift < dropCount - 1; shift++) {
                    dropX[shift] = dropX[shift + 1];
                    dropY[shift] = dropY[shift + 1];
                    enemyKind[shift] = enemyKind[shift + 1];
                }
                dropCount--;
                // The last catch records the balances before the reward and sets bossState 2, so
                // the next frames go to updateBonusResult.
                if (catchesLeft <= 0) {
                    previousBalance = coinBalance;
                    previousExtra = unlockFlags[48];
                    exitRequested = true;
                    bossState = 2;
                    bossDefeated = true;
                    startBossPhase();
                    stateTimer = 0;
                }
            } else if (dropY[i] >= 65536 + sixth * 130 / trackHeight * 29 / 18) {
                bossState = 2;
                resetFlags();
                exitRequested = false;
                stateTimer = 0;
            }
        }
        int moveLeft = 0;
        int moveRight = 0;
        // Pointer steering has a 5-pixel dead zone around the paddle's screen x.
        if (isKeyDown(97)) {
            if (pointerX > (playerPos * 240 >> 16) + 280 + 5)
                moveRight = 1;
            else if (pointerX < (playerPos * 240 >> 16) + 280 - 5)
                moveLeft = 1;
        }
        if (isKeyDown(262152) || moveLeft != 0) {
            // The clamp keeps the whole paddle on the track.
            playerPos -= frameDelta * costs[12];
            if (playerPos < half)
                playerPos = half;
        } else if (isKeyDown(262156) || moveRight != 0) {
            playerPos += frameDelta * costs[12];
            if (playerPos > 65536 - half)
                playerPos = 65536 - half;
        }
    }

    private static void updateWheelSlots() {
        if (messageShowing)
            return;
        stateTimer += frameDelta;
        if (bossState == 2) {
            updateBonusResult();
            return;
        }
        int interval;
        if ((interval = costs[22] - unlockFlags[59 - state - 3] * costs[23]) < costs[24])
            interval = costs[24];
        if (stateTimer >= interval) {
            // Only slots from playerPos upward advance, wrapping to 0 past symbolCount - 1.
            // Example: with count 5, symbol 4 becomes 0.
            for (int slot = playerPos; slot < 3; slot++) {
                sequence[slot]++;
                if (sequence[slot] > symbolCount - 1)
                    sequence[slot] = 0;
            }
            stateTimer = 0;
        }
    }

    /**
     * Maps a level's kind, levelTable slot 0, to its map icon frame; unlisted kinds give -1.
     */
    private static int tileIconFor(int cell) {
        switch (levelTable[cell * 5]) {
            case 0:
                return 143;
            case 1:
                return 144;
            case 2:
                return 145;
            case 5:
                return 146;
            case 6:
                return 147;
            case 7:
                return 148;
            case 8:
                return 149;
        }
        return -1;
    }

    /**
     * Kinds 0, 1, 2 and 5 pass through; kind 6 and any unlisted kind give -1; kinds 7 and 8 give
     * -2 and -3. layoutLevels and paintMap branch on these negative values.
     */
    private static int tileKindFor(int cell) {
        switch (levelTable[cell * 5]) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 5;
            case 6:
                return -1;
            case 7:
                return -2;
            case 8:
                return -3;
        }
        return -1;
    }

    /**
     * Maps a level's kind to its label index in strings.
     */
    private static int tileLabelFor(int cell) {
        switch (levelTable[cell * 5]) {
            case 0:
                return 38;
            case 1:
                return 39;
            case 2:
                return 40;
            case 5:
                return 43;
            case 6:
                return 68;
            case 7:
                return 69;
            case 8:
                return 70;
        }
        return -1;
    }

    /**
     * Takes the kind value itself, not a cell index.
     */
    private static int tileColorFor(int kind) {
        switch (kind) {
            case 0:
                return 0x85E7FF;
            case 1:
                return 0xEEEE33;
            case 2:
                return 0xFF4444;
            case 5:
                return 0x44FF44;
            case 6:
                return 0x777777;
            case 7:
                return 0xFFFFFF;
            case 8:
                return 0xFFFFFF;
        }
        return -1;
    }

    /**
     * Scans down from 47 over kind -1 cells. lastLevel becomes the -1 cell just above the highest
     * unlocked one, or the lowest -1 cell if none is unlocked. Example: -1 cells at 10, 20, 30 and
     * 47 with 10 unlocked give lastLevel 20.
     */
    private static void layoutLevels(boolean reposition) {
        byte top = 47;
        int found = 0;
        for (byte cell = 47; cell >= 0; cell--) {
            if (tileKindFor(cell) == -1) {
                if (unlockFlags[cell] > 0) {
                    lastLevel = top;
                    found = 1;
                    break;
                }
                top = cell;
            }
        }
        if (found == 0)
            lastLevel = top;
        if (reposition) {
            int anyFree = 0;
            // Finds the highest cell at or below lastLevel with flag 1 and places the cursor one
            // past it, capped at lastLevel. A -2 or -3 kind there is stepped over once.
            byte c = lastLevel;
            while (c >= 0) {
                if (unlockFlags[c] != 1) {
                    c--;
                    continue;
                }
                currentLevel = (byte) (c + 1);
                if (currentLevel > lastLevel)
                    currentLevel = lastLevel;
                anyFree = 1;
                if (tileKindFor(currentLevel) == -2 || tileKindFor(currentLevel) == -3)
                    currentLevel++;
                if (currentLevel == 47 && !finalLevelOpen)
                    currentLevel--;
                break;
            }
            if (anyFree == 0)
                currentLevel = 0;
        }
        // Adds the coin values of unlocked cells of kind 0 or more and subtracts those of unlocked
        // -1 cells.
        coinBalance = 0;
        for (byte cell = 0; cell < 48; cell++) {
            if (tileKindFor(cell) > -1 && unlockFlags[cell] > 0)
                coinBalance += levelTable[cell * 5 + 1];
            if (tileKindFor(cell) == -1 && unlockFlags[cell] > 0)
                coinBalance -= levelTable[cell * 5 + 1];
        }
        // Stars are the -1 cells below a level; starsBefore counts them for currentLevel,
        // starCount for lastLevel.
        byte freeBefore = 0;
        for (byte k = 0; k <= currentLevel - 1; k++)
            if (tileKindFor(k) == -1)
                ++freeBefore;
        starsBefore = freeBefore;
        byte freeTotal = 0;
        for (byte k = 0; k <= lastLevel - 1; k++)
            if (tileKindFor(k) == -1)
                ++freeTotal;
        starCount = freeTotal;
        // Three stars without the final level open pull lastLevel back one.
        if (starCount == 3 && !finalLevelOpen)
            lastLevel--;
        refreshLayout();
        // Requests screens 15 to 18 for 0 to 3 stars; higher counts request nothing.
        switch (starsBefore) {
            case 0:
                requestScreen(15, 200);
                break;
            case 1:
                requestScreen(16, 200);
                break;
            case 2:
                requestScreen(17, 200);
                break;
            case 3:
                requestScreen(18, 200);
                break;
            default:
                break;
        }
    }

    /**
     * Example: viewHeight 300 gives clip height 300 and offset 240 - 150 = 90, raised to the 120
     * minimum.
     */
    private static void updateViewport() {
        mapClipHeight = viewHeight;
        if (mapClipHeight > 304)
            mapClipHeight = 304;
        cameraOffset = 240 - (viewHeight >> 1);
        if (cameraOffset < 120)
            cameraOffset = 120;
    }

    /**
     * editColumn -1 means no edit is pending. editValue -1 clears the grid cell and lowers
     * itemCount; any other value is written into slotValues at the index stored in that cell.
     */
    private static void flushCursorEdit() {
        if (editColumn != -1) {
            if (editValue == -1) {
                gridSlots[editColumn + editRow * 8] = -1;
                itemCount--;
            } else {
                byte index = gridSlots[editColumn + editRow * 8];
                slotValues[index] = editValue;
            }
        }
    }
}
