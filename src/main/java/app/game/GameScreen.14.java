/*
 * A full-screen MIDP GameCanvas whose static fields hold the shared UI state for dialogs, a
 * pending-message queue, tutorial flags and an 800x480 layout, plus static drawing helpers that
 * read and write that state. Messages are queued by enqueueMessage and shown one at a time by
 * showNextMessage, which hands the text to showMessage to lay out a panel and set the dialog
 * flags. showOnceMessage uses tutorialFlags so that each tutorial text appears once. Gradients are
 * computed in 8.8 fixed point, and blendColor mixes two RGB values.
 */
package app.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public static int gameState;
    public static int nextGameState;
    public static int frameCount;
    public static int selectedIndex = 0;
    public static int scrollIndex = 0;
    public static int timer;
    public static int menuCursor;
    public static int menuItemCount;
    /**
     * Text table indexed by string id; showNextMessage uses entry 166 as a prefix for every queued
     * message.
     */
    public static String[] strings = new String[214];
    public static Graphics graphics;
    public static boolean paused;
    public static boolean soundEnabled;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int dialogPageCount;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogFont;
    public static int dialogPage;
    public static byte languageIndex;
    public static int dialogStyle;
    public static int bannerHeight;
    public static int loadProgress;
    public static int loadTarget;
    /**
     * Holds one byte per tutorial message, where 0 means not yet shown; showOnceMessage sets it to
     * 1.
     */
    public static byte[] tutorialFlags;
    /**
     * Must have at least six slots, because enqueueMessage writes up to index 5 and the shift in
     * showNextMessage reads index 5.
     */
    public static int[] messageQueue;
    public static byte messageCount;
    /**
     * Set by showMessage; while it is true, showNextMessage leaves the queue untouched.
     */
    public static boolean dialogShowing;
    public static boolean dialogState3;
    public static boolean dialogNeedsInput;
    public static int dialogX;
    public static int tutorialOffset;
    public static int bannerY;
    public static int bottomPanelY;

    /**
     * Draws frame type + 11 (types 0 to 22 give frames 11 to 33) inside the item-list clip; any
     * other type draws nothing but still sets and restores the clip.
     */
    private static void drawItemIcon(int type, int x, int y) {
        // The clip spans x 100 to 700 and starts at y 117; its height ends one font line plus 40
        // px above the screen bottom, so a font height of 20 gives 303.
        setClip(100, 117, 600, 480 - getFontHeight(0) - 40 - 117);
        switch (type) {
            case 0:
                drawFrame(11, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 1:
                drawFrame(12, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 2:
                drawFrame(13, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 3:
                drawFrame(14, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 4:
                drawFrame(15, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 5:
                drawFrame(16, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 6:
                drawFrame(17, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 7:
                drawFrame(18, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 8:
                drawFrame(19, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 9:
                drawFrame(20, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 10:
                drawFrame(21, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 11:
                drawFrame(22, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 12:
                drawFrame(23, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 13:
                drawFrame(24, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 14:
                drawFrame(25, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 15:
                drawFrame(26, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 16:
                drawFrame(27, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 17:
                drawFrame(28, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 18:
                drawFrame(29, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 19:
                drawFrame(30, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 20:
                drawFrame(31, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 21:
                drawFrame(32, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            case 22:
                drawFrame(33, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
        }
        setClip(0, 0, 800, 480);
    }

    /**
     * Only tags 2 and 3 get a non-zero code.
     */
    private static int getTagFont(int tag) {
        switch (tag) {
            case 1:
                return 0;
            case 2:
                return 1024;
            case 3:
                return 8195;
            case 4:
                return 0;
            case 5:
                return 0;
            // Tags without their own case get font 0.
            default:
                return 0;
        }
    }

    /**
     * Values are 0xRRGGBB ints; for example 16777215 is 0xFFFFFF and 16759603 is 0xFFBB33, which
     * tag 1 and any unlisted tag both return.
     */
    private static int getTextColor(int tag) {
        switch (tag) {
            case 1:
                return 16759603;
            case 2:
                return 16777147;
            case 3:
                return 16777215;
            case 4:
                return 0;
            case 5:
                return 0;
            case 10:
                return 8775679;
            case 11:
                return 15658547;
            case 12:
                return 16729156;
            case 13:
                return 4521796;
            case 14:
                return 1170943;
            case 15:
                return 15632401;
            case 20:
                return 16720384;
            default:
                return 16759603;
        }
    }

    /**
     * Appends a string id; once six ids are queued, further ids are dropped without notice.
     */
    private static void enqueueMessage(int item) {
        if (messageCount < 6) {
            messageQueue[messageCount] = item;
            messageCount++;
        }
    }

    /**
     * Shows the front of the queue, then shifts the rest down one slot; for example, a queue of
     * [7, 9] with count 2 shows strings[166] followed by strings[7] and leaves [9] with count 1.
     */
    private static void showNextMessage() {
        // Only one message is shown at a time; the rest wait until dialogShowing is cleared.
        if (!dialogShowing && messageCount > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(GameScreen.strings[166]).append(GameScreen.strings[messageQueue[0]]);
            showMessage(sb.toString(), 0, true);
            for (int i = 0; i < 5; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            messageCount--;
        }
    }

    /**
     * Lays the text out in a fixed 720x360 panel at (40, 60). dialogNeedsInput is the inverse of
     * pauseFlag, so queued messages, which pass true, need no input, while tutorial texts, which
     * pass false, do. dialogX starts at 800, the screen's right edge.
     */
    private static void showMessage(String text, int style, boolean pauseFlag) {
        drawPanel(1024, text, 40, 60, 720, 360, 20, 20, 12, true);
        dialogShowing = true;
        dialogState3 = true;
        dialogNeedsInput = !pauseFlag;
        dialogX = 800;
        dialogStyle = style;
    }

    /**
     * The panel runs from y down to 420 by default. Its placement then depends on isTop.
     */
    private static void showMessageAt(String text, int y, boolean isTop) {
        int i = 0;
        int h = 420 - y;
        // A top panel is clamped so that it ends no lower than 480 − fontHeight − 20. This only
        // takes effect when the font is taller than 40 px; for example, fontHeight 48 ends it at
        // 412.
        if (isTop && y + h > 480 - getFontHeight(0) - 40 + 20) {
            h = 480 - getFontHeight(0) - 40 - y + 20;
        } else if (!isTop) {
            // The bottomPanelY terms cancel, because the inner sum is always 434, so the height is
            // 422 − y and the panel ends at 422.
            h = 480 - (480 - (bottomPanelY - 15 + (480 - (bottomPanelY - 15) - 36 - 10)) + 10 + 2) - y;
        }
        dialogStyle = 0;
        drawPanel(1024, text, 40, y, 720, h, 20, 20, i, true);
        // Centres the panel on the 800 px screen using the current dialogWidth; for example, a
        // width of 720 gives an x of 40.
        dialogX = 400 - (dialogWidth >> 1);
    }

    // Shows a tutorial message only the first time it is reached.
    private static void showOnceMessage(int titleId, int stringId) {
        // Maps the ids onto tutorialFlags; for example, tutorialOffset 16 with titleId 52 gives
        // index 0.
        int idx = (tutorialOffset - 16) + (titleId - 52);
        if (tutorialFlags[idx] == 0) {
            // A stringId of -1 shows only the title; otherwise the text is stringId's string, a
            // newline, then the title.
            if (stringId != -1) {
                showMessage(new StringBuffer().append(GameScreen.strings[stringId]).append('\n').append(GameScreen.strings[titleId]).toString(), 0, false);
            } else {
                showMessage(GameScreen.strings[titleId], 0, false);
            }
            tutorialFlags[idx] = 1;
        }
    }

    /**
     * Draws the dialog box, then the current page's lines, then the arrows. Prev appears when the
     * page is past 0, and next appears before the last page; a single page shows neither, and the
     * middle page of three shows both.
     */
    private static void drawPageButtons() {
        drawCursor(0);
        graphics.setColor(16759603);
        drawLines(dialogFont, dialogX + 20, dialogY + 20, dialogPage);
        boolean hasPrev = false;
        if (dialogPage > 0) {
            hasPrev = true;
        }
        boolean hasNext = false;
        if (dialogPage < dialogPageCount - 1) {
            hasNext = true;
        }
        drawArrows(hasPrev, hasNext);
    }

    /**
     * Mode 2 or 3 draws the bottom panel, 4 the banner, 1 the item area, and any other mode the
     * dialog box at dialogX and dialogY.
     */
    private static void drawCursor(int mode) {
        int textW = dialogWidth, textH = dialogHeight, y = dialogY;
        if (mode == 2 || mode == 3) {
            int bgColor = (mode == 2) ? 224 : 220;
            // The panel starts 15 px above bottomPanelY and ends at y 434, which is 46 px above
            // the screen bottom.
            drawTiledBox(bgColor, 57, 58, 2, bottomPanelY - 15, 796, 480 - (bottomPanelY - 15) - 36 - 10);
            return;
        }
        if (mode == 4) {
            // Reaches 10 px above bannerY and 10 px below its bottom edge.
            drawTiledBox(-2, 54, 55, 0, bannerY - 10, 800, bannerHeight + 20);
        } else if (mode == 1) {
            // Frames the drawItemIcon clip with a 20 px margin on each side: x 80 to 720 around
            // 100 to 700, and y 97 around 117.
            drawTiledBox(56, 54, 55, 80, 97, 640, 480 - getFontHeight(0) - 40 - 117 + 40);
        } else {
            int px = dialogX;
            if (dialogStyle == 1) {
                drawTiledBox(-1, 57, 58, px, y, textW, textH);
            } else {
                drawTiledBox(56, 54, 55, px, y, textW, textH);
            }
        }
    }

    /**
     * Fills about steps horizontal bands from color1 at the top to color2 at the bottom. steps
     * must be positive, because zero throws ArithmeticException from the integer division.
     */
    private static void fillGradientV(int x, int y, int w, int h, int color1, int color2, int steps) {
        if (x >= 800 || x + w < 0 || y >= 480 || y + h < 0 || w < 0 || h < 0) {
            return;
        }

        // 8.8 fixed-point step between bands
        int step = (h << 8) / steps;
        // Each band is one pixel taller than the whole part of step, which covers fractional gaps;
        // for example, h 100 with steps 4 gives step 25.0, bands 26 px tall at y, y+25, y+50 and
        // y+75.
        int stepH = (step >> 8) + 1;

        int r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
        int r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;

        // Per-band change of each channel, in 8.8 fixed point.
        int dr = ((r2 - r1) << 8) / steps;
        int dg = ((g2 - g1) << 8) / steps;
        int db = ((b2 - b1) << 8) / steps;

        r1 <<= 8;
        g1 <<= 8;
        b1 <<= 8;

        for (int pos = y << 8; pos < ((y + h) << 8); pos += step) {
            // Stops once a band would start below the 480 px screen.
            if ((pos >> 8) >= 480) {
                return;
            }
            // r1, g1 and b1 are channel values shifted left 8. Shifting red left 8 more and
            // masking with 0xFF0000 puts its whole part in the red byte; green's whole part
            // already sits in 0xFF00, and blue shifts right 8.
            graphics.setColor(((r1 << 8) & 0xFF0000) | (g1 & 0xFF00) | ((b1 >> 8) & 0xFF));
            graphics.fillRect(x, pos >> 8, w, stepH);
            r1 += dr;
            g1 += dg;
            b1 += db;
        }
    }

    /**
     * Same band scheme as fillGradientV, but along x from left to right. It has no early stop at
     * the screen's right edge.
     */
    private static void fillGradientH(int x, int y, int w, int h, int color1, int color2, int steps) {
        if (x >= 800 || x + w < 0 || y >= 480 || y + h < 0 || w < 0 || h < 0) {
            return;
        }

        // 8.8 fixed-point step between bands
        int step = (w << 8) / steps;
        int stepW = (step >> 8) + 1;

        int r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
        int r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;

        int dr = ((r2 - r1) << 8) / steps;
        int dg = ((g2 - g1) << 8) / steps;
        int db = ((b2 - b1) << 8) / steps;

        r1 <<= 8;
        g1 <<= 8;
        b1 <<= 8;

        for (int pos = x << 8; pos < ((x + w) << 8); pos += step) {
            graphics.setColor((((r1 << 8) & 0xFF0000) + (g1 & 0xFF00)) + ((b1 >> 8) & 0xFF));
            graphics.fillRect(pos >> 8, y, stepW, h);
            r1 += dr;
            g1 += dg;
            b1 += db;
        }
    }

    // Mixes two RGB colors; blend runs from 0 (rgb1) to 256 (rgb2).
    private static int blendColor(int rgb1, int rgb2, int blend) {
        int blend2 = 256 - blend;
        // Red and blue are weighted together under mask 0xFF00FF, and green under 0xFF00. The
        // products are masked to the byte above each channel and shifted back 8. For example,
        // 0xFF0000 and 0x0000FF at blend 128 give 0x7F007F.
        rgb2 = (((rgb1 & 16711935) * blend2 + (rgb2 & 16711935) * blend) & -16711936)
                | (((rgb1 & 65280) * blend2 + (rgb2 & 65280) * blend) & 16711680);
        return rgb2 >> 8;
    }

    /**
     * Only builds the canvas with key events delivered, leaving all static state unchanged.
     */
    public GameScreen() {
        super(false);
    }

    /**
     * Publishes the midlet and this screen through static fields and switches to full-screen mode.
     * The game thread uses this screen as its Runnable; it is created here, but start() is not
     * called.
     */
    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

}
