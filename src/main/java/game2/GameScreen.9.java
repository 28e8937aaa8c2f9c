package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int frameCounter2;
    private static int comboCount3;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] backBuffer = new byte[16607];
    private static int frameIndex = 0;
    private static int cameraY2 = 1;
    private static Font font = Font.getFont(64, 0, 8);
    private static int lastKey2 = -1;
    private static int cameraX3;
    private static int clipWidth;
    private static int animTime;
    private static int [] keyBuffer = new int[4];
    private static byte[] digitBuffer;
    private static int[] cameraPosition;
    private static String [] strings = new String[212];
    private static int[] keyQueue = new int[20];
    private static Graphics graphics2;
    private static boolean needsRepaint = false;
    private static boolean dirty4;
    private static int cursorRow;
    private static int roundNumber;
    private static int runCount;
    private static int enemyCount;
    private static int boardLeft;
    private static int boardTop;
    private static int boardRight;
    private static int boardBottom;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardLeft2;
    private static short[] sineTable;
    private static byte dirX;
    private static byte dirY;
    private static byte lastDir;
    private static int panelX;
    private static int contentHeight;
    private static int footerY;
    private static byte selectedSlot;
    private static boolean bossIntro;
    private static int healthPickup;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static byte barDirection;
    private static byte colStep;
    private static int healthTimer;
    private static byte gameMode;
    private static byte checkpointType;
    private static int bonusValue;
    private static int bonusTextIndex;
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
    private static byte [] unitStates;
    private static int frameDelta;
    private static boolean animating;
    private static byte armorType;
    private static int energy;
    private static byte blockCount;
    private static byte[] boardCells;
    private static byte[] blockTypes;
    private static int activeIdx;
    private static int[] bonusTable;
    private static int[] layoutData;
    private static byte[] cellTypes;
    private static int comboCount2;
    private static int[] gridX;
    private static int[] gridY;
    private static byte[] gridFlags;
    private static byte gridState;
    private static byte[] choices;
    private static int bonusPoints2;
    private static byte[] musicBuf4;
    private static int[] musicInts3;
    private static int[] musicInts4;
    private static int[] hp;
    private static int[] ammo;
    private static int[] musicInts7;
    private static int[] angles;
    private static int[] musicInts9;
    private static int[] cellBaseColor;
    private static byte[] cellMaxValue;
    private static byte[] cellMatchType;
    private static int noteCount;
    private static int boardOffsetY;
    private static boolean extraSlotEnabled;
    private static int marginTop;
    private static int bottomMargin;
    private static void drawFrame(int fillId, int borderId, int cornerId, int x, int y, int w, int h) {
        int borderWidth = getImageWidth(borderId);
        int borderHeight = getImageHeight(borderId);
        int cornerWidth = getImageWidth(cornerId);
        int cornerHeight = getImageHeight(cornerId);
        if (fillId > -1) {
            int fillWidth = getImageWidth(fillId);
            int fillHeight = getImageHeight(fillId);
            // The fill is clipped inside the border thickness so tiles that run past the frame
            // edge don't overlap the border.
            setClipRect(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1));
            for (int x2 = x; x2 < x + w; x2 += fillWidth) {
                for (int y2 = y; y2 < y + h; y2 += fillHeight) {
                    drawImageFrame(fillId, x2, y2, 20, 0);
                }
            }
        } else if (fillId == -3) {
            graphics2.setColor(16764221);
            graphics2.fillRect(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1));
        } else if (fillId != -2) {
            fillVerticalGradient(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1), 3850237, 33002, 64);
        }
        setClipRect(0, 0, 240, 320);
        drawImageFrame(cornerId, x, y, 20, 0);
        // Edges are clipped to leave out the corners so repeated border tiles don't draw over the
        // corner pieces drawn separately.
        setClipRect(x + cornerWidth, 0, w - (cornerWidth << 1), 320);
        for (int x2 = x; x2 < x + w; x2 += borderWidth) {
            drawImageFrame(borderId, x2, y, 20, 0);
            drawImageFrame(borderId, x2, y + h, 36, 2);
        }
        setClipRect(0, y + cornerHeight, 240, h - (cornerHeight << 1));
        for (int y2 = y; y2 < y + h; y2 += borderWidth) {
            drawImageFrame(borderId, x + w, y2, 24, 1);
            drawImageFrame(borderId, x, y2, 20, 3);
        }
        setClipRect(0, 0, 240, 320);
        int x2 = x + w;
        drawImageFrame(cornerId, x2, y, 24, 1);
        int x3 = x2 - w;
        int y3 = y + h;
        drawImageFrame(cornerId, x3, y3, 36, 3);
        drawImageFrame(cornerId, x3 + w, y3, 40, 2);
    }
    private static void drawTitle() {
        int width = getTextWidth(1024, strings[bonusTextIndex]);
        int height = getImageHeight(bonusValue) + 3 + 21;
        spawnParticles((byte) 9, 30, 96 - (width >> 1), 120 - (height >> 1), width, height);
    }
    private static void spawnParticles(byte type, int count, int x, int y, int w, int h) {
        for (int i = 0; i < count; i++) {
            int newx = x + nextRandom() % w;
            int newy = y + nextRandom() % h;
            int xa = nextRandom() % 800;
            if ((nextRandom() & 1) == 1) {
                xa = -xa;
            }
            int ya = nextRandom() % 800;
            if ((nextRandom() & 1) == 1) {
                ya = -ya;
            }
            // Screen pixels become particle units by multiplying by 4096/24; for example pixel 24
            // becomes 4096. Ages start at a random point in the first quarter of the type 9
            // lifetime.
            addParticle(type, (newx << 12) / 24, (newy << 12) / 24, xa, ya, nextRandom() % (musicInts9[9] >> 2), nextRandom() % 3 + 1);
        }
    }
    private static void spawnBurst(byte type, int strength, int x, int y) {
        for (int i = 0; i < 180; i++) {
            int dir = nextRandom() % 512;
            int str = nextRandom() % 2600 + 162;
            // Sine values scale by 2^14, so shifting right by 14 leaves a velocity of size str
            // (162 to 2761) along the chosen direction.
            int xa = sineTable[dir] * str >> 14;
            // Index 128 steps a quarter turn through the 512-entry sine table, so this reads the
            // cosine; masking with 511 wraps indices past 511 back to the start.
            int ya = sineTable[dir + 128 & 512 - 1] * str >> 14;
            addParticle((byte) 15, (x << 12) / 24, (y << 12) / 24, xa, ya, nextRandom() % (musicInts9[15] >> 1), 0);
        }
    }
    private static void clearParticles() {
        for (int i = 0; i < 300; i++) {
            musicBuf4[i] = 0;
        }
        noteCount = 0;
    }
    private static void addParticle(byte type, int x, int y, int xa, int ya, int age, int facingLeft) {
        // The pool holds at most 300 particles; requests beyond that are dropped without notice.
        if (noteCount >= 300) {
            return;
        }

        musicBuf4[noteCount] = type;
        // World positions are stored with six more fraction bits than the caller passes, so
        // per-frame velocity steps can accumulate below one unit.
        musicInts3[noteCount] = x << 6;
        musicInts4[noteCount] = y << 6;
        hp[noteCount] = xa;
        ammo[noteCount] = ya;
        musicInts7[noteCount] = age;
        angles[noteCount] = facingLeft;
        noteCount++;
    }
    private static void updateParticles() {
        for (int i = 0; i < noteCount; i++) {
            musicInts7[i] += frameDelta;
            // musicInts9 holds the lifetime per type; a particle lives until its accumulated age
            // reaches that value.
            if (musicInts7[i] < musicInts9[musicBuf4[i]]) {
                musicInts3[i] += hp[i] * frameDelta;
                musicInts4[i] += ammo[i] * frameDelta;
                switch (musicBuf4[i]) {
                    case 15: {
                        if (gameMode == 2) {
                            // In mode 2, burst particles also drift sideways, converted through
                            // the same 4096/24 and six-bit scaling that positions use.
                            musicInts3[i] += (50 * (frameDelta / 3) << 12) / 24 << 6 >> 8;
                        }
                        // Type 15 particles gain a small vertical pull each update on top of the
                        // damping.
                        ammo[i] += frameDelta >> 2;
                        // This damping takes frameDelta/400 of the velocity each update, so with
                        // frameDelta 40 speed drops by ten percent.
                        hp[i] -= hp[i] * frameDelta / 400;
                        ammo[i] -= ammo[i] * frameDelta / 400;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                // Expired: move the last particle into this slot and revisit it
                musicBuf4[i] = 0;
                // When the expired particle is already last, no swap is made and only the count
                // shrinks.
                if (i < noteCount - 1) {
                    musicBuf4[i] = musicBuf4[noteCount - 1];
                    musicInts3[i] = musicInts3[noteCount - 1];
                    musicInts4[i] = musicInts4[noteCount - 1];
                    hp[i] = hp[noteCount - 1];
                    ammo[i] = ammo[noteCount - 1];
                    musicInts7[i] = musicInts7[noteCount - 1];
                    angles[i] = angles[noteCount - 1];
                    // The last particle now sits in slot i, so i is decremented to have the loop
                    // check that moved particle on the next pass rather than skip it.
                    i--;
                }
                noteCount--;
            }
        }
    }
    private static void drawParticles(int offsetX, int offsetY, int matchType) {
        for (int i = 0; i < noteCount; i++) {
            int frame;
            byte type = musicBuf4[i];
            if (matchType != cellMatchType[type]) {
                continue;
            }
            // This reverses the stored scaling: the six extra bits are removed and the 24/4096
            // factor from the spawn conversion is undone to get pixels, plus an 11-pixel offset.
            int x = ((musicInts3[i] * 24) >> 12 >> 6) + offsetX + 11;
            int y = ((musicInts4[i] * 24) >> 12 >> 6) + offsetY + 11;
            int base = cellBaseColor[type];
            byte max = cellMaxValue[type];
            // Types 9 to 14 with a nonzero angles entry play their frames forward over the first
            // half of the lifetime and backward over the second half, giving a pulse.
            if (type >= 9 && type <= 14 && angles[i] != 0) {
                // times can come out as zero when angles[i] is greater than max, and the divisions
                // below then divide by zero.
                byte times = (byte) (max / angles[i]);
                if (musicInts7[i] < musicInts9[type] >> 1) {
                    frame = base + (musicInts7[i] / ((musicInts9[type] >> 1) / times));
                    if (frame > base + (times - 1)) {
                        frame = base + (times - 1);
                    }
                } else {
                    frame = base + ((musicInts9[type] - musicInts7[i]) / ((musicInts9[type] >> 1) / times));
                    if (frame > base + (times - 1)) {
                        frame = base + (times - 1);
                    }
                }
            } else {
                // Other types step linearly from base through max frames over their lifetime; the
                // clamp keeps the final frame once the age overshoots the last step.
                frame = base + (musicInts7[i] / (musicInts9[type] / max));
                if (frame > base + (max - 1)) {
                    frame = base + (max - 1);
                }
            }
            drawImageFrame(frame, x, y, 3, 0);
        }
    }
    // Horizontal scroll (8.8 fixed point) that keeps the cursor unit in view.
    private static int targetCameraX() {
        // The start value centres the current panel column; << 8 turns pixels into 8.8 fixed
        // point, so 9216 is a 36-pixel margin and 61440 is the 240-pixel screen width.
        int camPos = panelX * ballType + (panelX >> 1) - 120 << 8;
        int ex = 0;
        if ((ex = bonusTable[(cursorSlot) * 5 + 3] * 26 + 12 + 1 << 8) + 2304 < camPos + 9216) {
            camPos = ex - 9216 + 2304;
        }
        if (ex + 2304 > camPos + 61440 - 9216) {
            camPos = ex + 9216 - 61440 + 2304;
        }
        // The scroll is clamped so the view never passes the right edge of the content (four
        // panels wide) or goes below zero.
        if (camPos > (panelX << 2) - 240 << 8) {
            camPos = (panelX << 2) - 240 << 8;
        }
        if (camPos < 0) {
            camPos = 0;
        }
        return camPos;
    }
    // Vertical scroll (8.8 fixed point) that keeps the cursor unit in view.
    private static int targetCameraY() {
        int camPos = 0;
        int ey = 0;
        // The board only scrolls when the cursor row's pixel y plus a 6-pixel pad falls below the
        // visible footer area minus 24 pixels.
        if ((ey = bonusTable[cursorSlot * 5 + 4] * 20 + 9 + 1 << 8) + 1536 > (footerY << 8) - (24 << 8)) {
            camPos = ey + (24 << 8) - (footerY << 8) + 1536;
        }
        // The clamp stops the scroll at contentHeight minus footerY, so the view never goes past
        // the bottom of the content.
        if (camPos > contentHeight - footerY << 8) {
            camPos = contentHeight - footerY << 8;
        }
        return camPos;
    }
    private static void drawMap() {
        if (dirty4) {
            fillVerticalGradient(0, 0, 240, 320, 574453, 33002, 64);
        }
        setClipRect(5, boardOffsetY, 230, footerY);
        for (int i = 0; i < 224; i++) {
            // The map is 28 cells wide and 8 rows tall (224 cells), each 26 by 20 pixels; camera
            // values are 8.8 fixed point, so >> 8 gives pixels.
            int x = (i % 28) * 26 - (cameraX >> 8);
            int y = (i / 28) * 20 + boardOffsetY - (cameraY >> 8);
            int iWidth = 240;
            if (x < iWidth) {
                int scid2 = cellTypes[i];
                scid2 += (11 * 9 + 0 * 24);
                drawImageFrame(scid2, x, y, 20, 0);
            }
        }
        int count = 48;
        // Slot 47 is only drawn when extraSlotEnabled is set.
        if (!extraSlotEnabled) {
            count--;
        }
        int cx = 0;
        int cy = 0;
        cx = bonusTable[(cursorSlot) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8) + 8 + 1;
        cy = bonusTable[(cursorSlot) * 5 + 4] * 20 + 9 + 1 - (cameraY >> 8) - 11 - 1 + boardOffsetY;
        int emptyCount = 0;
        for (int i4 = 0; i4 < count; i4++) {
            if (unitSide(i4) == -1) {
                emptyCount++;
            }
            // Units with state 1 are hidden unless they are not empty-side units, or the selected
            // slot is in the boss intro with energy at or below 2000.
            if (unitStates[i4] != 1 || unitSide(i4) != -1 || (selectedSlot == i4 && energy <= 2000 && bossIntro)) {
                int scid = -1;
                switch (bonusTable[i4 * 5]) {
                    case 0: {
                        scid = 83;
                        break;
                    }
                    case 1: {
                        scid = 84;
                        break;
                    }
                    case 2: {
                        scid = 85;
                        break;
                    }
                    case 5: {
                        scid = 86;
                        break;
                    }
                    case 6: {
                        scid = 87;
                        break;
                    }
                    case 7: {
                        scid = 88;
                        break;
                    }
                    case 8: {
                        scid = 89;
                        break;
                    }
                }
                int scid2 = scid;
                if (unitSide(i4) == -1 && bossIntro && healthTimer > 0) {
                    scid2 = 91;
                }
                // The last slot, 47, always draws frame 90 in place of its type sprite.
                if (i4 == 48 - 1) {
                    int x = bonusTable[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = bonusTable[(i4) * 5 + 4] * 20 + 9 + 1 + boardOffsetY - (cameraY >> 8);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(emptyCount + 156, x, y, 3, 0);
                    }
                    if (x < iWidth) {
                        drawImageFrame(90, x, y, 3, 0);
                    }
                } else {
                    int x = bonusTable[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = bonusTable[(i4) * 5 + 4] * 20 + 9 + 1 + boardOffsetY - (cameraY >> 8);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(emptyCount + 156, x, y, 3, 0);
                    }
                    if (x < iWidth) {
                        drawImageFrame(scid2, x, y, 3, 0);
                    }
                }
                if (unitStates[i4] <= 0 && unitSide(i4) > -1) {
                    int f = ((animTime + i4 * 200) / 90) % (12 / 2);
                    int x = bonusTable[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = bonusTable[(i4) * 5 + 4] * 20 + 9 + 1 - 11 - 1 + boardOffsetY - (cameraY >> 8) - (12 >> 1);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(93 + f, x, y, 3, 0);
                    }
                }
            }
        }
        if (gameMode == 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
        // ty is the sine value at index 127, used as a baseline so the bobbing offset by stays at
        // or below zero.
        int ty = sineTable[127] * 26 / 100000;
        int by = sineTable[((animTime << 1) / 3) & 512 - 1] * 26 / 100000;
        drawImageFrame(92, (camX >> 8) - (cameraX >> 8), (camY >> 8) + boardOffsetY + by - ty - (cameraY >> 8), 33, 0);
        setClipRect(0, 0, 240, 320);
        drawPanelFrame(4);
        if (dirty4) {
            if (gameMode != 2) {
                int strid;
                if (cursorSlot == 48 - 1) {
                    graphics2.setColor(7829367);
                    strid = 44;
                } else {
                    graphics2.setColor(colorForType(bonusTable[cursorSlot * 5]));
                    byte slot = cursorSlot;
                    switch (bonusTable[slot * 5]) {
                        case 0:
                            strid = 37;
                            break;
                        case 1:
                            strid = 38;
                            break;
                        case 2:
                            strid = 39;
                            break;
                        case 5:
                            strid = 42;
                            break;
                        case 6:
                            strid = 67;
                            break;
                        case 7:
                            strid = 68;
                            break;
                        case 8:
                            strid = 69;
                            break;
                        default:
                            strid = -1;
                            break;
                    }
                }
                drawText(1024, strings[strid], 240 - 2, 31, 8 | 16);
                if (bonusTable[cursorSlot * 5 + 1] > 0 && unitStates[cursorSlot] == 0) {
                    drawNumber(bonusTable[cursorSlot * 5 + 1], 20 + 2, 35 - 2, 20, false, false);
                    drawImageFrame(1, 2, 40, (4 | 2), 0);
                }
            }
            drawScreen();
        }
        drawBars(cx - 6, cy);
        if (bossIntro) {
            byte osl = colStep;
            barDirection = 0;
            colStep = 0;
            for (int i6 = 0; i6 < checkpointType - activeCount; i6++) {
                // Each remaining segment's fill is shifted by an equal share of 1000 energy and
                // doubled against a 2000 maximum; the count of fully filled segments drives
                // healthTimer.
                int h = energy - i6 * (1000 / (checkpointType - activeCount)) << 1;
                if (h > 0 && h < 2000) {
                    drawWave(93, 3, barX, barY, barWidth - 9, barHeight, h, 2000, i6 + cursorSlot, 6);
                }
                if (h > 0) {
                    barDirection--;
                }
                if (h >= 2000) {
                    colStep += 1;
                }
            }
            // healthTimer resets to 60 whenever a further segment becomes full compared with the
            // previous frame.
            if (colStep > osl) {
                healthTimer = 60;
            }
        }
        if (gameMode != 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
    }
    private static void drawMenu2(boolean cover) {
        if (cover && !dirty4) {
            return;
        }
        if (dirty4) {
            fillVerticalGradient(0, 0, 240, 320, 16371464, 16092934, 64);
        }
        drawPanelFrame(2);
        if (!cover) {
            drawMenu(false);
        }
        if (dirty4) {
            drawScreen();
        }
        if (cover) {
            drawText(1024, strings[203 - (activeIdx + 4)], 240 / 2, marginTop - 7 + 5, 1 | 16);
        } else {
            drawBars(240 / 2, (marginTop + healthPickup + bottomMargin + marginTop) >> 1);
        }
    }
    private static void drawPanel() {
        int panelh = 320 - (marginTop - 7) - 21 - 5 - 42 - 1;
        int orgy = marginTop - 7 + 31 + 1;
        int size = layoutData[13] * 192 >> 16;
        int halfSize = size >> 1;
        int midx = comboCount2 * 192 >> 16;
        int h = 11 + panelh - 1;
        int w = 229;
        int x = 5;
        int bary = orgy - 5;
        drawFrame(-3, 57, 58, x, bary, w, h);
        setClipRect(24, orgy, 192, panelh);
        for (int i = 0; i < gridState; i++) {
            drawImageFrame(166 + gridFlags[i], 24 + (gridX[i] * 192 >> 16), orgy + (gridY[i] * panelh >> 16), 3, 0);
        }
        graphics2.setColor(16711680);
        setClipRect(midx - halfSize + 24, orgy, size, panelh);
        for (int i = midx - halfSize; i < midx + halfSize; i += 23) {
            drawImageFrame(201, 24 + i, orgy + panelh - 11, 20, 0);
        }
        setClipRect(24, orgy, 192, panelh);
        drawParticles(24, orgy, 1);
        setClipRect(0, 0, 240, 320);
    }
    private static void drawInfo() {
        int orgy = marginTop - 7 + 31 + 42 + 1;
        graphics2.setColor(16777215);
        graphics2.fillRect(36, orgy - 42 + 5, 169, 75);
        drawImageFrame(165, 120, orgy, 3, 0);
        int cy2 = layoutData[22] - unitStates[59 - activeIdx - 3] * layoutData[23];
        if (cy2 < layoutData[24]) {
            cy2 = layoutData[24];
        }
        // Dividing by cy2 >> 1 needs cy2 to be at least 2; it is kept at or above layoutData[24].
        int dh = ((energy - cy2 + (cy2 >> 1)) * 81 >> 1) / (cy2 >> 1);
        int clipTop = orgy - 27;
        graphics2.setColor(4473924);
        setClipRect(36, clipTop + 2, 168, 51);
        for (int i = 0; i < 3; i++) {
            int oy = 0;
            oy = (comboCount2 > i) ? 0 : dh;
            drawImageFrame(choices[i] + 188, 38 + i * 55 + 13 + 1, orgy + oy, 6, 0);
        }
        setClipRect(0, 0, 240, 320);
        drawParticles(0, 0, 1);
    }
    private static void checkRoundEnd() {
        // Round end runs in two passes: the first shows a result dialog and sets armorType to 1,
        // and the next pass after animation ends resets the round.
        if (energy >= 1000) {
            if (armorType == 0) {
                String s = "";
                if (bonusPoints2 > 0) {
                    if (bonusPoints2 >= 3) {
                        switchScreen(20, -1);
                    } else {
                        switchScreen(21, -1);
                    }
                    // Appending an int to the empty string gives its decimal form, which fills
                    // argument 1 of the template.
                    s += bonusPoints2 * 10;
                    showDialog(replaceArg(strings[210], s, 1), 0, true);
                } else {
                    switchScreen(19, -1);
                    showDialog(strings[92], 0, false);
                }
                armorType = 1;
            } else if (armorType == 1 && !animating) {
                resetRound();
                inMenu = false;
                energy = 0;
                changeMode(-3);
                armorType = 2;
            }
        }
    }
    /**
     * Types 0 to 5 map to themselves, 6 to -1 (empty), and 7 and 8 to the negative markers -2 and
     * -3; any other type also counts as empty.
     */
    private static int unitSide(int unit) {
        switch (bonusTable[unit * 5]) {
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
    private static int colorForType(int type) {
        switch (type) {
            case 0:
                return 8775679;
            case 1:
                return 15658547;
            case 2:
                return 16729156;
            case 5:
                return 4521796;
            case 6:
                return 7829367;
            case 7:
                return 16777215;
            case 8:
                return 16777215;
            default:
                break;
        }
        return -1;
    }
    private static void updateSelection(boolean all) {
        byte ec = 48 - 1;
        boolean found = false;
        // barrelType becomes the empty-side slot after the last started empty slot, scanning down
        // from 47; with none started, it becomes the lowest empty slot.
        for (byte b = (byte) (48 - 1); b >= 0; b--) {
            if (unitSide(b) == -1) {
                if (unitStates[b] > 0) {
                    barrelType = ec;
                    found = true;
                    break;
                }
                ec = b;
            }
        }
        if (!found) {
            barrelType = ec;
        }
        if (all) {
            found = false;
            for (byte b = barrelType; b >= 0; b--) {
                if (unitStates[b] == 1) {
                    // The cursor moves just past the highest finished unit, moves up past marker
                    // slots, and leaves slot 47 when the extra slot is disabled.
                    cursorSlot = (byte) (b + 1);
                    if (cursorSlot > barrelType) {
                        cursorSlot = barrelType;
                    }
                    found = true;
                    if (unitSide(cursorSlot) == -2 || unitSide(cursorSlot) == -3) {
                        cursorSlot++;
                    }
                    if (cursorSlot == 48 - 1 && !extraSlotEnabled) {
                        cursorSlot--;
                    }
                    break;
                }
            }
            if (!found) {
                cursorSlot = 0;
            }
        }
        activeCount = 0;
        // activeCount adds the values of started non-empty units and subtracts those of started
        // empty units, so it is a net balance and can be negative.
        for (byte b = 0; b < 48; b++) {
            if (unitSide(b) > -1 && unitStates[b] > 0) {
                activeCount += bonusTable[b * 5 + 1];
            }
            if (unitSide(b) == -1 && unitStates[b] > 0) {
                activeCount -= bonusTable[b * 5 + 1];
            }
        }
        byte emptyCount = 0;
        for (byte b = 0; b <= cursorSlot - 1; b++) {
            if (unitSide(b) == -1) {
                emptyCount++;
            }
        }
        ballType = emptyCount;
        emptyCount = 0;
        for (byte b = 0; b <= barrelType - 1; b++) {
            if (unitSide(b) == -1) {
                emptyCount++;
            }
        }
        bossPhase = emptyCount;
        // With the extra slot disabled, the fourth empty section is not reachable, so barrelType
        // drops back one slot.
        if (bossPhase == 3 && !extraSlotEnabled) {
            barrelType--;
        }
        tryUnlock();
        switch (ballType) {
            case 0:
                switchScreen(11, 200);
                break;
            case 1:
                switchScreen(12, 200);
                break;
            case 2:
                switchScreen(13, 200);
                break;
            case 3:
                switchScreen(14, 200);
                break;
        }
    }
    private static void layoutCanvas() {
        footerY = contentHeight;
        // Visible board height is capped at 226 pixels (240 less two 7-pixel margins), and the
        // board top is centred around y 160 but never set above 63.
        if (footerY > 240 - 7 - 7) {
            footerY = 240 - 7 - 7;
        }
        boardOffsetY = 160 - (contentHeight >> 1);
        if (boardOffsetY < 63) {
            boardOffsetY = 63;
        }
    }
    private static void undoMove() {
        if (dirY == -1) {
            return;
        }
        if (dirX == -1) {
            // boardCells is indexed as column + row * 8; dirX of -1 marks a placed block, which is
            // removed, while any other value restores the block's earlier type.
            boardCells[dirY + (lastDir << 3)] = -1;
            blockCount--;
            return;
        }
        {
            byte code = boardCells[dirY + (lastDir << 3)];
            blockTypes[code] = dirX;
        }
    }
}
