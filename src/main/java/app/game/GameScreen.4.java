/*
 * Draws the menu layer of an 800x480 canvas and keeps ten-row high-score tables, one per table
 * number, in record storage. paintScreen picks one of three views: a paged text view when
 * textPageMode is set, a notice when showingNotice is set, or otherwise the menu chosen by
 * menuType, whose option rows are read from gameData, annotated from settings and finished with
 * side arrows, scroll arrows and soft-key labels. The score methods share a cache of one table
 * (scoreTable, hsTableScores, hsTableNames); findRank, addScore and serialize reload it whenever a
 * different table or no table is cached. addScore and resetScores save the cache straight after
 * changing it, under the key "420" followed by the table number, as 50 ints then 20 UTF strings in
 * that order. layoutList wraps text and counts the pages that the paged view steps through.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Menu drawing (side arrows, soft keys, option rows, volume bar) and the high-score tables
// kept in record storage.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int gmCtr;
    public static int ctr;
    public static byte[] buffer = new byte[4096];
    public static byte[] frameBufferA = new byte[173700];
    public static int gameState;
    public static int game_mode = 0;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String e, Object eventData) {
        }
    };
    /**
     * Set of 0x000000 and 0xFFFFFF is not used here; textOutlineColor is reset to the same outline
     * value before each drawText call in this code.
     */
    public static Player player;
    public static int textOutlineColor;
    public static int timer;
    public static int camera_x;
    public static int player_x;
    public static int scrollY;
    public static boolean frameFlashOn;
    public static boolean redrawNeeded;
    public static int[] frameTimes = new int[4];
    /**
     * Index 0 is an on/off flag and index 1 a level from 0 to 64 in steps of 8, both kept in step
     * by adjustVolume; other indexes hold toggle values shown as strings[10] when 1 and
     * strings[11] otherwise.
     */
    public static byte[] settings;
    public static short[] gameData;
    /**
     * When set, drawArrows and drawSoftKeys return at once, while rows and scroll text are still
     * drawn.
     */
    public static boolean uiHidden;
    public static int pointerX;
    public static int pointerY;
    public static int jumpHeight;
    public static int lastJumpY;
    public static String[] strings = new String[214];
    public static int[] actorIds = new int[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGameMenu;
    public static boolean active;
    public static boolean showingNotice;
    public static boolean textPageMode;
    public static int[] menuStack = new int[5];
    /**
     * Each value is an entry number; the entry's four shorts start at gameData[695 + value * 4].
     */
    public static int[] menuItems = new int[13];
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuType;
    public static int firstVisibleItem;
    public static int scrollLine;
    public static int visibleItemCount;
    public static int currentPage;
    /**
     * Number of the table held in the cache; saveScores refuses to write while it is negative.
     */
    public static int scoreTable;
    public static int[] hsTableScores;
    public static String[] hsTableNames;
    public static short[] lineOffsets = new short[250];
    public static int lineCount;
    public static int subLineCount;
    public static int pageHeight;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxScrollLine;
    public static int pageStartLine;
    public static short[] sineTable;
    public static int tickCount;

    private static void drawArrows(boolean showLeft, boolean showRight, int maxWidth, int cursorPos) {
        if (uiHidden) {
            return;
        }
        // The arrow tip is centred vertically on a row of font 8195 starting at cursorPos.
        int tipY = cursorPos + (getFontHeight(8195) >> 1);
        int halfHeight = getFontHeight(8195) >> 1;
        int halfWidth = maxWidth >> 1;
        // Both edges are measured from the screen centre at x = 400; for maxWidth 300 they are 250
        // and 550.
        int leftX = 400 - halfWidth;
        int rightX = 400 + halfWidth;
        // the arrow width is kept odd
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        boolean clamped = false;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clamped = true;
        }
        if (rightX + arrowWidth >= 800) {
            rightX = 800 - arrowWidth;
            clamped = true;
        }
        // arrows pushed back inside the screen are only drawn while frameFlashOn is set
        if (!clamped || frameFlashOn) {
            // The highlight colour is used while the matching touch zone reports a press; the
            // alpha bits are forced to 0xff in the fill call so the triangle is opaque.
            graphics.setColor(isTouchZone(0) ? 16777147 : 16759603);
            if (showLeft) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, tipY - halfHeight, leftX - arrowWidth, tipY, leftX - 1, tipY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            graphics.setColor(isTouchZone(1) ? 16777147 : 16759603);
            if (showRight) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, tipY - halfHeight, rightX + arrowWidth, tipY, rightX + 1, tipY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    private static void drawSoftKeys(int txtLEFT, int txtRIGHT) {
        if (uiHidden) {
            return;
        }
        textOutlineColor = 1118481;
        boolean isLEFT = false;
        boolean isRIGHT = false;
        // The pointer counts only inside the bottom band as tall as font 1024, and only outside a
        // dead zone of one font-8195 height on each side of the centre line.
        if (pointerY > 479 - getFontHeight(1024) && pointerY < 480) {
            if (pointerX < 400 - getFontHeight(8195)) {
                isLEFT = true;
            } else if (pointerX > 400 + getFontHeight(8195)) {
                isRIGHT = true;
            }
        }
        graphics.setColor(15066597);
        if (isLEFT) {
            graphics.setColor(16777147);
        }
        // A text id of -1 means that side has no label, though its colour is still set.
        if (txtLEFT != -1) {
            // Both labels sit 12 px in from the screen edges.
            drawText(1024, strings[txtLEFT], 12, 479 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(15066597);
        if (isRIGHT) {
            graphics.setColor(16777147);
        }
        if (txtRIGHT != -1) {
            drawText(1024, strings[txtRIGHT], 788, 479 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void paintScreen() {
        // The clip is reset to the full screen first, since earlier drawing may have narrowed it.
        setClip(0, 0, 800, 480);
        if (textPageMode) {
            drawMenuFrame();
            textOutlineColor = 1118481;
            graphics.setColor(16777215);
            drawLines(8195, 100, 117, currentPage * linesPerPage);
            boolean up = false;
            if (currentPage > 0) {
                up = true;
            }
            boolean down = false;
            if (currentPage < pageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (showingNotice) {
            drawNotice();
            drawSoftKeys(106, -1);
            return;
        }
        // active is set only when the menu itself is painted, not the text page or the notice.
        active = true;
        drawMenuFrame();
        int rowY = 117;
        int txtLEFT = -1;
        boolean up = false;
        boolean down = false;
        int txtRIGHT;
        // The right soft key reads strings[6] inside a submenu, strings[9] at the top of the
        // in-game menu and strings[8] at the top of any other menu.
        if (menuDepth > 0) {
            txtRIGHT = 6;
        } else if (inGameMenu) {
            txtRIGHT = 9;
        } else {
            txtRIGHT = 8;
        }
        switch (menuType) {
            case 0:
                // Only the window of visibleItemCount rows from firstVisibleItem is drawn, each
                // row one font-8195 height below the last.
                for (int n = firstVisibleItem; n < itemCount && n - firstVisibleItem < visibleItemCount; n++) {
                    // each menu entry is four shorts: type, setting index, disabled flag, text id
                    int idx = menuItems[n] * 4;
                    short type = gameData[695 + idx];
                    short setting = gameData[695 + (idx + 1)];
                    short disabled = gameData[695 + (idx + 2)];
                    short textId = gameData[695 + (idx + 3)];
                    String str = strings[textId];
                    int color = 16759603;
                    // Type 4 rows are toggles, showing their current value after the label.
                    if (type == 4) {
                        String prefix = str + " : ";
                        if (settings[setting] == 1) {
                            str = prefix + strings[10];
                        } else {
                            str = prefix + strings[11];
                        }
                    }
                    int labelX = 400;
                    // Type 5 rows are level bars; setting 0 means the shared level in settings[1].
                    if (type == 5) {
                        str = str + " : ";
                        int textWidth = measureText(8195, str);
                        // Label and 200 px bar are centred together: with a text width of 100 the
                        // pair spans 250 to 550, so barX is 350.
                        int barX = 400 - (textWidth + getPanelWidth() >> 1) + textWidth;
                        // labelX is the label's centre, 300 in the same example, because the row
                        // is drawn with HCENTER.
                        labelX = barX - (textWidth >> 1);
                        if (setting == 0) {
                            drawBar(barX, rowY, getPanelWidth(), getFontHeight(8195), settings[1]);
                        } else {
                            drawBar(barX, rowY, getPanelWidth(), getFontHeight(8195), settings[setting]);
                        }
                    }
                    if (disabled == 1) {
                        color = 8934741;
                    } else if (n == selectedItem) {
                        color = 16777147;
                        // The left soft key of the selected row reads strings[7] for toggles,
                        // strings[10] or strings[11] for bars depending on whether the level is
                        // nonzero, and strings[5] otherwise.
                        if (type == 4) {
                            txtLEFT = 7;
                        } else if (type == 5) {
                            if (setting == 0) {
                                txtLEFT = (settings[1] != 0 ? 1 : 0) + 10;
                            } else {
                                txtLEFT = (settings[setting] != 0 ? 1 : 0) + 10;
                            }
                        } else {
                            txtLEFT = 5;
                        }
                    }
                    textOutlineColor = 1118481;
                    graphics.setColor(color);
                    // Selected rows use font 40960, disabled rows 40961 and the rest 8195.
                    drawText(n == selectedItem ? 40960 : disabled == 1 ? 40961 : 8195, str, labelX, rowY, Graphics.TOP | Graphics.HCENTER);
                    // Side arrows mark the selected row only for types 5 and 6, the ones changed
                    // left and right.
                    if ((type == 5 || type == 6) && n == selectedItem) {
                        int labelWidth = measureText(8195,
                                strings[gameData[695 + ((idx >> 2) * 4 + 3)]] + (type == 5 ? " : " : ""));
                        int extraWidth = 1;
                        if (type == 5) {
                            extraWidth = getPanelWidth();
                        }
                        // The arrow span is the label width plus 200 for a bar (1 otherwise) plus
                        // 14 px of margin.
                        drawArrows(true, true, labelWidth + extraWidth + 2 + 12, rowY);
                    }
                    rowY += getFontHeight(8195);
                }
                if (firstVisibleItem > 0) {
                    up = true;
                }
                // A down arrow shows while rows remain below the window, e.g. 8 rows with 5
                // visible and firstVisibleItem below 3.
                if (firstVisibleItem < itemCount - visibleItemCount) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(txtLEFT, txtRIGHT);
                return;
            case 1:
                graphics.setColor(16759603);
                drawLines(8195, 100, 117, scrollLine);
                if (scrollLine > 0) {
                    up = true;
                }
                if (scrollLine < maxScrollLine) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, txtRIGHT);
                return;
            case 2:
                // menuType 2 draws the overlay for the menu at the top of menuStack.
                drawStageOverlay(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int index, int amount) {
        // Only index 0, the sound level, is handled; any other index changes nothing.
        if (index != 0) {
            return;
        }
        // An amount of 100 toggles between silent and full: any level above 0 goes to 0, and 0
        // goes to 64.
        if (amount == 100) {
            if (settings[1] > 0) {
                settings[1] = 0;
            } else {
                settings[1] = 64;
            }
        } else if (amount > 0) {
            // Steps wrap around: 64 + 8 gives 72, which goes back to 0, and 0 - 8 goes to 64.
            if ((settings[1] += 8) > 64) {
                settings[1] = 0;
            }
        } else if (amount < 0) {
            if ((settings[1] -= 8) < 0) {
                settings[1] = 64;
            }
        }
        // The on/off flag follows the level so that silence also reads as off.
        if (settings[1] == 0) {
            settings[0] = 0;
        } else {
            settings[0] = 1;
        }
        setVolume(settings[1]);
    }

    private static int getPanelWidth() {
        return 200;
    }

    private static void drawBar(int x, int y, int w, int h, int value) {
        // Segment width is kept in 8.8 fixed point; for w = 200 it is 6400, or 25 px, each drawn
        // 24 px wide with a 1 px gap.
        int segmentW = (w << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // Lit segments equal value / 8, so 64 lights all 8 and 40 lights 5.
            if (((value * 8) >> 6) > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + i * (segmentW >> 8), y + 1, (segmentW >> 8) - 1, h - 2);
        }
    }

    /**
     * Returns the first row whose score is strictly lower, so a tie does not take the place; -1
     * when no row is beaten.
     */
    private static int findRank(int difficulty, int score) {
        if (scoreTable != difficulty || hsTableScores == null) {
            loadScores(difficulty);
        }
        for (int i = 0; i < 10; i++) {
            if (score > hsTableScores[i]) {
                return i;
            }
        }
        return -1;
    }

    // hsTableScores holds five columns of ten: score, rank, level, time, player id;
    // hsTableNames holds two columns of ten: name, description
    private static int addScore(int difficulty, String name, int score, int level, int players, String description) {
        if (scoreTable != difficulty || hsTableScores == null) {
            loadScores(difficulty);
        }
        int inserted = -1;
        int i = 0;
        // The loop runs only until the first row the new score beats; that row i is where the
        // entry goes.
        while (i < 10) {
            if (score <= hsTableScores[i]) {
                i++;
                continue;
            }
            // Player id 0 entries always insert, pushing rows i to 8 down by one and dropping row
            // 9.
            if (players == 0) {
                for (int j = 8; j >= i; j--) {
                    for (int k = 0; k < 5; k++) {
                        hsTableScores[j + 1 + 10 * k] = hsTableScores[j + 10 * k];
                    }
                    for (int k = 0; k < 2; k++) {
                        hsTableNames[j + 1 + 10 * k] = hsTableNames[j + 10 * k];
                    }
                }
            } else {
                int ranking = -1;
                // The last row with the same player id is kept if the id appears more than once.
                for (int j = 0; j < 10; j++) {
                    if (hsTableScores[j + 40] == players) {
                        ranking = j;
                    }
                }
                if (ranking == -1) {
                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) {
                            hsTableScores[j + 1 + 10 * k] = hsTableScores[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            hsTableNames[j + 1 + 10 * k] = hsTableNames[j + 10 * k];
                        }
                    }
                } else {
                    // the player already holds a better place
                    if (ranking < i) {
                        break;
                    }
                    // When the player's old row is lower, rows i to ranking - 1 move down one,
                    // overwriting that old row so the player appears once; when ranking equals i
                    // the row is overwritten in place.
                    if (ranking > i) {
                        for (int j = ranking - 1; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                hsTableScores[j + 1 + 10 * k] = hsTableScores[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                hsTableNames[j + 1 + 10 * k] = hsTableNames[j + 10 * k];
                            }
                        }
                    }
                }
            }
            hsTableScores[i] = score;
            hsTableScores[i + 10] = i;
            hsTableScores[i + 20] = level;
            // The time column holds seconds since the epoch truncated to an int.
            hsTableScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            hsTableScores[i + 40] = players;
            hsTableNames[i] = name;
            hsTableNames[i + 10] = description == null ? "" : description;
            inserted = i;
            break;
        }
        if (inserted < 0) {
            return -1;
        }
        int rank = 1;
        int lastScore = -1;
        // Ranks are rebuilt: a row takes its own position unless it ties the previous score and
        // has a nonzero player id, so scores 500, 500, 300 with ids 3, 4, 0 get ranks 1, 1, 3.
        for (int i2 = 0; i2 < 10; i2++) {
            if (hsTableScores[i2] != lastScore || hsTableScores[i2 + 40] == 0) {
                hsTableScores[i2 + 10] = i2 + 1;
                rank = i2 + 1;
                lastScore = hsTableScores[i2];
            } else {
                hsTableScores[i2 + 10] = rank;
            }
        }
        saveScores();
        return inserted;
    }

    private static boolean loadScores(int difficulty) {
        if (hsTableScores == null) {
            hsTableScores = new int[50];
            hsTableNames = new String[20];
        }
        // scoreTable is updated before reading so a later saveScores writes to the same key.
        scoreTable = difficulty;
        byte[] hsTableData;
        // The read order must match saveScores: all 50 ints, then all 20 strings.
        if ((hsTableData = readRecord("420" + scoreTable)) != null) {
            try {
                byteIn = new ByteArrayInputStream(hsTableData);
                dataIn = new DataInputStream(byteIn);
                for (int j = 0; j < hsTableScores.length; j++) {
                    hsTableScores[j] = dataIn.readInt();
                }
                for (int k = 0; k < hsTableNames.length; k++) {
                    hsTableNames[k] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {
            }
            return true;
        }
        // A missing record is replaced by the default table, which resetScores also saves.
        resetScores(difficulty);
        return false;
    }

    private static boolean saveScores() {
        if (scoreTable < 0) {
            return false;
        }
        boolean saveRet = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < hsTableScores.length; i++) {
                dataOut.writeInt(hsTableScores[i]);
            }
            for (int i2 = 0; i2 < hsTableNames.length; i2++) {
                dataOut.writeUTF(hsTableNames[i2]);
            }
            byte[] hsTableData = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            // Returns the result of writeRecord; an exception while encoding yields false.
            return writeRecord("420" + scoreTable, hsTableData);
        } catch (Exception e) {
        }
        return saveRet;
    }

    private static void resetAllScores() {
        // resetScores leaves scoreTable at the last table it wrote, so the earlier value is kept
        // here.
        int savedDiff = scoreTable;
        // Tables 0 to 6 are each rewritten with defaults, and scoreTable is then set back to its
        // earlier value, with that table's rows reloaded into the cache.
        for (int diff = 0; diff < 7; diff++) {
            resetScores(diff);
        }
        scoreTable = savedDiff;
        if (savedDiff >= 0) {
            loadScores(savedDiff);
        }
    }

    /**
     * Defaults: scores from getPrice, ranks 1 to 10, level from getDefaultValue, names from
     * getString, player id 0 and an empty description.
     */
    private static void resetScores(int difficulty) {
        if (hsTableScores == null) {
            hsTableScores = new int[50];
            hsTableNames = new String[20];
        }
        scoreTable = difficulty;
        for (int i = 0; i < 10; i++) {
            hsTableScores[i + 10] = i + 1;
            hsTableScores[i] = getPrice(difficulty, i);
            hsTableScores[i + 20] = getDefaultValue();
            hsTableNames[i] = getString(i);
            hsTableScores[i + 40] = 0;
            hsTableScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            hsTableNames[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Drops the cache; the next findRank, addScore or serialize reloads it because hsTableScores
     * is null.
     */
    private static void releaseScores() {
        if (hsTableScores != null) {
            for (int i = 0; i < 20; i++) {
                hsTableNames[i] = null;
            }
            hsTableScores = null;
            hsTableNames = null;
        }
    }

    private static String serialize(int difficulty) {
        if (scoreTable != difficulty || hsTableScores == null) {
            loadScores(difficulty);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append((char) 20);
            sb.append(hsTableScores[i + 10]).append(' ').append(hsTableNames[i]).append((char) 21).append(hsTableScores[i]);
        }
        return sb.toString();
    }

    private static void layoutList(int font, String text, int maxWidth, int maxHeight, boolean store) {
        // Two pixels of width are held back from the wrap width.
        wrapText(-1, font, text, maxWidth - 2, maxHeight, store, true);
        // linesPerPage is kept at 1 or more even when maxHeight is shorter than one line.
        linesPerPage = maxHeight / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // A new page starts at the line before the first one whose offset, measured from the
        // current page start, reaches pageHeight.
        for (int i = 1; i < subLineCount; i++) {
            if (lineOffsets[i] - lineOffsets[pageStartLine] >= pageHeight) {
                pageStartLine = i - 1;
                pageCount++;
            }
        }
        maxScrollLine = lineCount - 1;
    }
}
