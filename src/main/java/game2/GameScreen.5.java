package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int frameCounter2;
    private static int comboCount3;
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean dirty3;
    private static int dataPos;
    private static byte[] backBuffer = new byte[16607];
    private static int frameIndex = 0;
    private static int cameraX2 = 0;
    private static Player player;
    private static Font fontLarge = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static int textColor;
    private static int cameraX3;
    private static int animTick2;
    private static int clipWidth;
    private static int animTime;
    private static int boardX;
    private static byte[] cellFlags;
    private static short[] boardData;
    private static String[] strings = new String[212];
    private static Graphics graphics2;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean hasBonus;
    private static GameScreen instance;
    private static boolean isFadeIn;
    private static boolean exitEnabled;
    private static boolean alert;
    private static int[] pieceCounts = new int[5];
    private static int[] menuIds = new int[13];
    private static int bonusPoints;
    private static int cursor;
    private static int cursorCount;
    private static int ammo2;
    private static int cursorRow;
    private static int dragY;
    private static int visibleRows;
    private static int pageIndex;
    private static int difficulty;
    private static int[] highScores;
    private static String[] highNames;
    private static short[] lineOffsets = new short[250];
    private static int boardLeft;
    private static int boardTop;
    private static int boardRight;
    private static int boardLeft2;
    private static int boardTop2;
    private static int maxDragY;
    private static int anchorX;
    private static int anchorY;
    private static int boxX;
    private static int pageCursor;
    private static int attackCooldown;
    private static int introTimer;
    private static int fireCooldown;
    private static int replayPos;
    private static byte animFrame;
    private static boolean confirmed;
    private static int frameDelta;
    private static int actionTimer;
    private static byte stageIndex;
    private static int activeIdx;

    private static void drawScreen2() {
        // Clipping is reset to the full 240x320 screen, because earlier draws may have narrowed
        // it.
        setClipRect(0, 0, 240, 320);
        // Three exclusive modes: a paged alert, the timed intro, and the menu screens chosen by
        // ammo2.
        if (alert) {
            drawHud();
            int offset = 0;
            textColor = 1118481;
            graphics2.setColor(16777215);
            // The alert starts at the first line of the current page, which is pageIndex times
            // lines per page.
            drawLines(1024, 30, 90, pageIndex * boardLeft2);
            drawArrows(pageIndex > 0, pageIndex < boardTop2 - 1);
            drawLabels(1, 2);
        } else if (exitEnabled) {
            frameDelta = boardX;
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 240, 320);
            // Burst positions cycle with animFrame. The x value steps through 180, 120 and 60, and
            // the y value starts at 100 when animFrame is 0.
            int cx = 120 + (1 - (animFrame % 3)) * 60;
            int cy = 160 - (3 - (animFrame % 5)) * 20;
            fireCooldown += frameDelta;
            // A burst fires each 900 units of accumulated delta, up to five bursts in total.
            if (fireCooldown >= 900 && animFrame < 5) {
                spawnBurst((byte) 15, 180, cx, cy);
                fireCooldown = 0;
                animFrame++;
            }
            updateParticles();
            drawParticles(0, 0, 1);
            drawImageFrame(replayPos, 120, 160, 3, 0);
            introTimer += frameDelta;
            // After 2200 the shown image frame is switched to 0.
            if (introTimer > 2200) {
                replayPos = 0;
            }
            if (introTimer > 6448) {
                // After 6448 the intro ends by feeding a synthetic key press derived from
                // boardData[14].
                instance.keyPressed(boardData[14] - 30);
            }
            drawLabels(105, -1);
        } else {
            isFadeIn = true;
            drawHud();
            int y = 90;
            int highlight = -1;
            int extra = 0;
            boolean canScrollUp = false;
            boolean canScrollDown = false;
            int buttonRow;
            // The button row prefers bonusPoints over hasBonus. Row 7 is used when neither
            // applies.
            if (bonusPoints > 0) {
                buttonRow = 5;
            } else if (hasBonus) {
                buttonRow = 8;
            } else {
                buttonRow = 7;
            }
            switch (ammo2) {
                case 0:
                    // Each menu entry is four shorts starting at offset 425: kind, reference, disabled flag, label index
                    for (int idx = cursorRow; idx < cursorCount && idx - cursorRow < visibleRows; idx++) {
                        int base = menuIds[idx] << 2;
                        short kind = boardData[base + 425];
                        short ref = boardData[425 + (base + 1)];
                        short disabled = boardData[425 + (base + 2)];
                        short nameIdx = boardData[425 + (base + 3)];
                        String label = strings[nameIdx];
                        int color = 16759603;
                        if (kind == 4) {
                            String prefix = label + " : ";
                            // Toggle entries append strings[9] or strings[10] depending on the
                            // referenced flag.
                            if (cellFlags[ref] == 1) {
                                label = prefix + strings[9];
                            } else {
                                label = prefix + strings[10];
                            }
                        }
                        // A disabled entry keeps its dim colour even under the cursor, and it sets
                        // no highlight, so the labels get -1.
                        if (disabled == 1) {
                            color = 8934741;
                        } else if (idx == cursor) {
                            color = 16777147;
                            if (kind == 4) {
                                highlight = 6;
                            } else if (kind == 5) {
                                highlight = cellFlags[ref] != 0 ? 10 : 9;
                            } else {
                                highlight = 4;
                            }
                        }
                        textColor = 1118481;
                        graphics2.setColor(color);
                        drawText(1024, label, 120, y, 17);
                        y += getFontHeight(1024);
                    }
                    if (cursorRow > 0) {
                        canScrollUp = true;
                    }
                    // More rows lie below only while the window start is short of the last full
                    // window.
                    if (cursorRow < cursorCount - visibleRows) {
                        canScrollDown = true;
                    }
                    drawArrows(canScrollUp, canScrollDown);
                    drawLabels(highlight, buttonRow);
                    break;
                case 1:
                    graphics2.setColor(16759603);
                    drawLines(1024, 30, 90, dragY);
                    if (dragY > 0) {
                        canScrollUp = true;
                    }
                    if (dragY < maxDragY) {
                        canScrollDown = true;
                    }
                    drawArrows(canScrollUp, canScrollDown);
                    drawLabels(-1, buttonRow);
                    break;
                case 2:
                    // The sub-screen type is looked up per bonusPoints. Only types 5, 8 and 9 draw
                    // anything here.
                    int screenType = pieceCounts[bonusPoints];
                    drawHud();
                    if (screenType == 5) {
                        String label = strings[37 + attackCooldown];
                        int labelWidth = getTextWidth(1024, label);
                        graphics2.setColor(16777215);
                        drawText(1024, label, 120, 10 + getFontHeight(0) / 2, 17);
                        // The side arrows sit 14 px outside each edge of the label, centred on the
                        // text row.
                        drawImageFrame(10, 120 - (labelWidth >> 1) - 14, 10 + getFontHeight(0) / 2 + (getFontHeight(0) >> 1), 10, 1);
                        drawImageFrame(9, 120 + (labelWidth >> 1) + 14, 10 + getFontHeight(0) / 2 + (getFontHeight(0) >> 1), 6, 1);
                        graphics2.setColor(16759603);
                        drawLines(boxX, anchorX, anchorY, pageCursor);
                        drawArrows(pageCursor > 0, pageCursor < boardLeft - 1);
                        if (confirmed) {
                            drawLabels(82, 5);
                        } else {
                            drawLabels(-1, 5);
                        }
                    }
                    if (screenType == 8) {
                        graphics2.setColor(16759603);
                        String label = "" + (stageIndex + 1);
                        // Arrow spacing is measured on "99" so the arrows stay put as the number
                        // changes width.
                        int labelWidth = getTextWidth(1024, "99");
                        drawText(1024, strings[activeIdx + 37], 120, 160 - getFontHeight(1024), 17);
                        drawText(1024, label, 120, 160, 17);
                        drawImageFrame(10, 120 - (labelWidth >> 1) - 14, 160 + (getFontHeight(0) >> 1), 10, 1);
                        drawImageFrame(9, 120 + (labelWidth >> 1) + 14, 160 + (getFontHeight(0) >> 1), 6, 1);
                        drawLabels(74, 5);
                    }
                    if (screenType == 9) {
                        graphics2.setColor(16777215);
                        drawText(1024, strings[117], 120, 10 + getFontHeight(0) / 2, 17);
                        graphics2.setColor(16759603);
                        drawMenu(true);
                        drawArrows(pageCursor > 0, pageCursor < boardLeft - 1);
                        drawLabels(-1, 5);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first rank whose stored score is strictly beaten, or -1 when none is. A tie does
     * not displace the existing entry.
     */
    private static int findRank(int level, int score) {
        // The table is reloaded when it was cleared or holds another level's scores, so the
        // comparison always uses the requested level.
        if (difficulty != level || highScores == null) {
            loadScores(level);
        }
        for (int rank = 0; rank < 10; rank++) {
            if (score > highScores[rank]) {
                return rank;
            }
        }
        return -1;
    }

    /**
     * Returns true when a stored record existed. Otherwise it writes the defaults for the level
     * and returns false.
     */
    private static boolean loadScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        difficulty = level;
        byte[] data;
        // Each level has its own record, keyed by "420" followed by the level number, so level 3
        // reads "4203".
        if ((data = loadRecord("420" + difficulty)) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // The read order must match saveScores exactly: 50 ints, then 20 UTF strings.
                for (int idx = 0; idx < highScores.length; idx++) {
                    highScores[idx] = dataIn.readInt();
                }
                for (int idx = 0; idx < highNames.length; idx++) {
                    highNames[idx] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {}
            return true;
        }
        resetScores(level);
        return false;
    }

    private static boolean saveScores() {
        // A negative level means no table is loaded, so nothing is written.
        if (difficulty < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int idx = 0; idx < highScores.length; idx++) {
                dataOut.writeInt(highScores[idx]);
            }
            for (int idx = 0; idx < highNames.length; idx++) {
                dataOut.writeUTF(highNames[idx]);
            }
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            // Returns the result of saveRecord. It stays false if serialisation threw before the
            // write.
            saved = saveRecord("420" + difficulty, data);
        } catch (Exception ex) {}
        return saved;
    }

    // Score table layout: 0-9 scores, 10-19 ranks, 20-29 and 40-49 cleared, 30-39 timestamps in seconds
    private static void resetScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        difficulty = level;
        for (int index = 0; index < 10; index++) {
            // Ranks 1 to 10 are stored beside the scores. Entry 0 gets rank 1.
            highScores[index + 10] = index + 1;
            int[] scores = highScores;
            int slot = index;
            int pos = index;
            int type = level;
            int score;
            // Default score curves. Level 3 runs 100000 down to 10000. Level 6 runs 750000 down to
            // 300000. The fallback runs 300000 down to 30000.
            if (level == 2) {
                score = switch (pos) {
                    case 0 -> 150000;
                    case 1 -> 125000;
                    case 2 -> 100000;
                    case 3 -> 80000;
                    case 4 -> 70000;
                    case 5 -> 60000;
                    case 6 -> 50000;
                    case 7 -> 40000;
                    case 8 -> 30000;
                    default -> 20000;
                };
            } else if (type == 4) {
                score = switch (pos) {
                    case 0 -> 80000;
                    case 1 -> 70000;
                    case 2 -> 65000;
                    case 3 -> 60000;
                    case 4 -> 55000;
                    case 5 -> 50000;
                    case 6 -> 45000;
                    case 7 -> 40000;
                    case 8 -> 35000;
                    default -> 30000;
                };
            } else if (type == 3) {
                score = (10 - pos) * 10000;
            } else if (type == 6) {
                score = (10 - pos) * 50000 + 250000;
            } else {
                score = (10 - pos) * 30000;
            }
            scores[slot] = score;
            highScores[index + 20] = 0;
            // Default names come from strings 23 to 32. The second name half, 10 to 19, starts
            // empty.
            highNames[index] = strings[index + 23];
            highScores[index + 40] = 0;
            // The seconds value is narrowed to int so it fits the int table.
            highScores[index + 30] = (int)(System.currentTimeMillis() / 1000L);
            highNames[index + 10] = "";
        }
        // Defaults are persisted at once, so the next load finds a record.
        saveScores();
    }

    /**
     * Dropping both arrays makes the next findRank or loadScores reload from storage.
     */
    private static void clearScores() {
        if (highScores != null) {
            for (int idx = 0; idx < 20; idx++) {
                highNames[idx] = null;
            }
            highScores = null;
            highNames = null;
        }
    }

    private static String serializeScores(int level) {
        if (difficulty != level) {
            loadScores(level);
        }
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < 10; index++) {
            buffer.append('\u0014');
            buffer.append(highScores[index + 10]);
            buffer.append(' ');
            buffer.append(highNames[index]);
            buffer.append('\u0015');
            buffer.append(highScores[index]);
        }
        return buffer.toString();
    }

    /**
     * Lays out the text and then computes how many lines fit per page and how many pages there
     * are.
     */
    private static void setScrollLayout(int level, String text, int x, int y, boolean centered) {
        layoutText(-1, level, text, x - 2, y, centered, true);
        // Lines per page is the y offset divided by the font height, clamped to at least 1 so
        // paging never uses zero. For example, y 90 with a 20 px font gives 4.
        if ((boardLeft2 = y / getFontHeight(level)) < 1) {
            boardLeft2 = 1;
        }
        boardTop2 = 1;
        // A new page starts whenever a line's offset passes boardRight beyond the current page's
        // first line.
        for (int col = 1; col < boardTop; col++) {
            if (lineOffsets[col] - lineOffsets[pageCursor] >= boardRight) {
                pageCursor = col - 1;
                boardTop2++;
            }
        }
        // Scrolling may go down to the last line index.
        maxDragY = boardLeft - 1;
    }
}
